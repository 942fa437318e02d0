/*
 * Returns the text after the last dot in a file's name, or an empty string when the name has no
 * dot; for example, "a.tar.gz" gives "gz".
 */
package app.files;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.io.File;

class FilesKt extends FileBase {
    public static String namePartAtLastDot(File file) {
        Intrinsics.checkNotNullParameter(file, "<this>");
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "name");
        return StringsKt.substringAfterLast(name, '.', "");
    }
}
