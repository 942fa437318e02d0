// Stand-in for the base adapters' DataBinderMapperImpl of androidx.databinding (databinding-adapters
// is not served): it maps no layouts of its own.
package androidx.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
