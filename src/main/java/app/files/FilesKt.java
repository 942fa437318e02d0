package app.files;

import kotlin.jvm.internal.Intrinsics;

import j7.f_2;

import java.io.File;

class FilesKt extends FileBase {
    /**
     * Only the final path element from getName is used; parent directories are ignored.
     */
    public static String namePartAtLastDot(File file) {
        Intrinsics.checkNotNullParameter(file, "<this>");
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "name");
        return f_2.V(name, '.', "");
    }
}
