// Stand-in for androidx.databinding's DataBinderMapper (databinding-runtime is not served).
package androidx.databinding;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
    /** The mappers of the libraries this module's bindings depend on. */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
