import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * java tools/Jetify.java DIR...  (run by android-prep.sh for the AARs that tools/jetify.txt names)
 * Maps the old support-library class names in the class files under DIR (their constant pools) and
 * in the layout XML under DIR to their AndroidX names, as the Android Gradle plugin's jetifier does
 * for a library built before AndroidX. A support class with no entry below stops the build.
 */
public class Jetify {
    // longest prefix first
    static final Map<String, String> MAP = new LinkedHashMap<>();
    static {
        MAP.put("android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView");
        MAP.put("android/support/v7/widget/LinearLayoutManager", "androidx/recyclerview/widget/LinearLayoutManager");
        MAP.put("android/support/v7/widget/CardView", "androidx/cardview/widget/CardView");
        MAP.put("android/support/v7/widget/", "androidx/appcompat/widget/");
        MAP.put("android/support/v7/view/", "androidx/appcompat/view/");
        MAP.put("android/support/v7/graphics/drawable/", "androidx/appcompat/graphics/drawable/");
        MAP.put("android/support/v4/widget/DrawerLayout", "androidx/drawerlayout/widget/DrawerLayout");
        MAP.put("android/support/v4/view/", "androidx/core/view/");
        MAP.put("android/support/v4/graphics/drawable/", "androidx/core/graphics/drawable/");
        MAP.put("android/support/v4/content/", "androidx/core/content/");
        MAP.put("android/support/v4/util/ArrayMap", "androidx/collection/ArrayMap");
        MAP.put("android/support/annotation/", "androidx/annotation/");
    }

    static final List<String> unmapped = new ArrayList<>();

    static String map(String s) {
        for (String sep : new String[]{"/", "."}) {
            String old = "android" + sep + "support" + sep;
            int at = s.indexOf(old);
            while (at >= 0) {
                String hit = null;
                for (Map.Entry<String, String> e : MAP.entrySet()) {
                    String from = e.getKey().replace("/", sep);
                    if (s.startsWith(from, at)) {
                        hit = from;
                        s = s.substring(0, at) + e.getValue().replace("/", sep) + s.substring(at + from.length());
                        break;
                    }
                }
                if (hit == null) {
                    unmapped.add(s);
                    at = s.indexOf(old, at + old.length());
                } else {
                    at = s.indexOf(old, at + 1);
                }
            }
        }
        return s;
    }

    static byte[] mapClass(byte[] in) throws IOException {
        DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(in));
        ByteArrayOutputStream bo = new ByteArrayOutputStream(in.length + 256);
        DataOutputStream o = new DataOutputStream(bo);
        o.writeInt(d.readInt());          // magic
        o.writeShort(d.readUnsignedShort()); // minor
        o.writeShort(d.readUnsignedShort()); // major
        int count = d.readUnsignedShort();
        o.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = d.readUnsignedByte();
            o.writeByte(tag);
            switch (tag) {
                case 1: {
                    byte[] b = new byte[d.readUnsignedShort()];
                    d.readFully(b);
                    // class names are ASCII; ISO-8859-1 keeps every other byte as it is
                    byte[] m = map(new String(b, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
                    o.writeShort(m.length);
                    o.write(m);
                    break;
                }
                case 7: case 8: case 16: case 19: case 20:
                    o.writeShort(d.readUnsignedShort());
                    break;
                case 15:
                    o.writeByte(d.readUnsignedByte());
                    o.writeShort(d.readUnsignedShort());
                    break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    o.writeInt(d.readInt());
                    break;
                case 5: case 6:
                    o.writeLong(d.readLong());
                    i++;
                    break;
                default:
                    throw new IOException("constant pool tag " + tag);
            }
        }
        // the rest of the class file refers to the pool by index only
        d.transferTo(o);
        o.flush();
        return bo.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        for (String dir : args) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(Path.of(dir))) {
                files = walk.filter(Files::isRegularFile).toList();
            }
            for (Path f : files) {
                String name = f.toString();
                if (name.endsWith(".class")) {
                    Files.write(f, mapClass(Files.readAllBytes(f)));
                } else if (name.endsWith(".xml") && name.contains("/layout")) {
                    Files.writeString(f, map(Files.readString(f)));
                }
            }
        }
        if (!unmapped.isEmpty()) {
            System.err.println("Jetify: no AndroidX name for: " + unmapped);
            System.exit(1);
        }
    }
}
