/*
 * Registers every Robolectric shadow under stubs/java/shadows (the stand-ins for native libraries and host pieces)
 * and has Robolectric instrument the packages of the classes they shadow, so their native methods get bodies.
 * Between tests it ends the Koin container that the Application started, as the end of a process would.
 */
package shadows;

import org.robolectric.annotation.Implements;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

public class StandInShadows implements ShadowProvider {
    private final List<Map.Entry<String, String>> shadows = new ArrayList<>();
    private final TreeSet<String> packages = new TreeSet<>();

    public StandInShadows() {
        ClassLoader loader = StandInShadows.class.getClassLoader();
        URL dir = loader.getResource("shadows");
        if (dir == null) return;
        try (Stream<Path> files = Files.walk(Paths.get(dir.toURI()))) {
            Path base = Paths.get(dir.toURI()).getParent();
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = base.relativize(file).toString().replace(java.io.File.separatorChar, '.');
                if (!name.endsWith(".class") || name.contains("$")) continue;
                Class<?> shadow = Class.forName(name.substring(0, name.length() - 6), false, loader);
                Implements implementsAnnotation = shadow.getAnnotation(Implements.class);
                if (implementsAnnotation == null) continue;
                String target = implementsAnnotation.className().isEmpty()
                        ? implementsAnnotation.value().getName() : implementsAnnotation.className();
                shadows.add(new AbstractMap.SimpleEntry<>(target, shadow.getName()));
                int dot = target.lastIndexOf('.');
                if (!target.startsWith("android.")) packages.add(target.substring(0, dot));
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Stand-in shadows unreadable", e);
        }
    }

    @Override
    public void reset(ClassTracker classTracker) {
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return packages.toArray(new String[0]);
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return shadows;
    }
}
