import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

/**
 * Build step: adds the Samsung platform's members (stand-ins compiled from stubs/platform) to a copy of
 * Robolectric's android-all, so that javac and Robolectric both see them on the stock android classes.
 * Args: android-all.jar, stand-in classes dir, merged jar out, dir for the merged classes (compile path).
 */
public class PlatformMerger {
    public static void main(String[] args) throws IOException {
        Path stubs = Paths.get(args[1]);
        Map<String, byte[]> stubClasses = new TreeMap<>();
        try (var walk = Files.walk(stubs)) {
            for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".class"))::iterator) {
                stubClasses.put(stubs.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
            }
        }
        File out = new File(args[2]);
        out.getParentFile().mkdirs();
        Map<String, byte[]> merged = new TreeMap<>();
        try (ZipFile in = new ZipFile(args[0]);
             ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(out)))) {
            Enumeration<? extends ZipEntry> entries = in.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                byte[] data = in.getInputStream(e).readAllBytes();
                byte[] stub = stubClasses.remove(e.getName());
                if (stub != null) {
                    data = merge(data, stub);
                    merged.put(e.getName(), data);
                }
                zos.putNextEntry(new ZipEntry(e.getName()));
                zos.write(data);
            }
            for (Map.Entry<String, byte[]> e : stubClasses.entrySet()) {
                merged.put(e.getKey(), e.getValue());
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
            }
        }
        for (Map.Entry<String, byte[]> e : merged.entrySet()) {
            Path p = Paths.get(args[3], e.getKey());
            Files.createDirectories(p.getParent());
            Files.write(p, e.getValue());
        }
        System.out.println("PlatformMerger: " + merged.size() + " android classes carry the platform's members");
    }

    /** Adds the stand-in's fields, methods and nested classes that the stock class lacks; constructors stay stock, and its
        static initialiser runs after the stock one. */
    static byte[] merge(byte[] stock, byte[] stub) {
        ClassNode base = new ClassNode();
        new ClassReader(stock).accept(base, 0);
        ClassNode add = new ClassNode();
        new ClassReader(stub).accept(add, 0);
        Set<String> fields = new HashSet<>();
        for (FieldNode f : base.fields) fields.add(f.name);
        for (FieldNode f : add.fields) if (fields.add(f.name)) base.fields.add(f);
        Set<String> methods = new HashSet<>();
        for (MethodNode m : base.methods) methods.add(m.name + m.desc);
        for (MethodNode m : add.methods) {
            if (!m.name.startsWith("<") && methods.add(m.name + m.desc)) base.methods.add(m);
        }
        // Nested classes the stock class lacks (e.g. VibrationEffect.SemMagnitudeType) must be listed for javac
        Set<String> inner = new HashSet<>();
        for (InnerClassNode ic : base.innerClasses) inner.add(ic.name);
        for (InnerClassNode ic : add.innerClasses) if (inner.add(ic.name)) base.innerClasses.add(ic);
        // A stand-in's static initialiser (straight-line code setting its added fields) runs after the stock one
        for (MethodNode m : add.methods) {
            if (!m.name.equals("<clinit>")) continue;
            MethodNode clinit = base.methods.stream().filter(b -> b.name.equals("<clinit>")).findFirst().orElse(null);
            if (clinit == null) {
                base.methods.add(m);
                continue;
            }
            for (AbstractInsnNode ret : clinit.instructions.toArray()) {
                if (ret.getOpcode() != Opcodes.RETURN) continue;
                InsnList code = new InsnList();
                for (AbstractInsnNode i : m.instructions.toArray()) {
                    if (i.getOpcode() != Opcodes.RETURN && i.getOpcode() >= 0) code.add(i.clone(null));
                }
                clinit.instructions.insertBefore(ret, code);
            }
            clinit.maxStack = Math.max(clinit.maxStack, m.maxStack);
            clinit.maxLocals = Math.max(clinit.maxLocals, m.maxLocals);
        }
        ClassWriter cw = new ClassWriter(0);
        base.accept(cw);
        return cw.toByteArray();
    }
}
