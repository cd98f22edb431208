// Build tool: renames the old support-library classes that filepicker 4.2.1 names to their androidx
// names, so that it runs beside androidx. Usage: java -cp <ASM> tools/Jetify.java <in.jar> <out.jar>
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

public class Jetify {

    /**
     * Prefix pairs are tried in order and the first match wins, so a single class must come before
     * the wider package prefix it falls under:
     * "android/support/v4/app/LoaderManager$LoaderCallbacks" hits the second row and becomes
     * "androidx/loader/app/LoaderManager$LoaderCallbacks", not a name under
     * androidx/fragment/app/.
     */
    private static final String[][] NAMES = {
            {"android/support/annotation/", "androidx/annotation/"},
            {"android/support/v4/app/LoaderManager", "androidx/loader/app/LoaderManager"},
            {"android/support/v4/app/", "androidx/fragment/app/"},
            {"android/support/v4/content/AsyncTaskLoader", "androidx/loader/content/AsyncTaskLoader"},
            {"android/support/v4/content/Loader", "androidx/loader/content/Loader"},
            {"android/support/v4/content/", "androidx/core/content/"},
            {"android/support/v7/app/", "androidx/appcompat/app/"},
            {"android/support/v7/widget/Toolbar", "androidx/appcompat/widget/Toolbar"},
            {"android/support/v7/widget/util/", "androidx/recyclerview/widget/"},
            {"android/support/v7/util/", "androidx/recyclerview/widget/"},
            {"android/support/v7/widget/", "androidx/recyclerview/widget/"},
    };

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Only the matched prefix is swapped and the rest of the internal name is kept, so
                // "android/support/v7/widget/RecyclerView" becomes
                // "androidx/recyclerview/widget/RecyclerView"; a name under no listed prefix comes
                // back unchanged.
                for (String[] n : NAMES) {
                    if (name.startsWith(n[0]))
                        return n[1] + name.substring(n[0].length());
                }
                return name;
            }
        };
        // The whole output jar is built in memory and written only after the input is closed, so
        // the input is fully read before the output file is opened, even when both arguments name
        // the same file.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // On a ZipInputStream this reads only the current entry's bytes.
                byte[] data = in.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    // With flags 0, frames and max stack sizes are not recomputed; the old ones
                    // are copied through the remapper with their type names changed.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(data).accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                }
                // A new entry carrying only the name is used because a remapped class can differ
                // in size from the input entry. Entries that are not classes are copied byte for
                // byte.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
        try (FileOutputStream out = new FileOutputStream(args[1])) {
            bytes.writeTo(out);
        }
    }
}
