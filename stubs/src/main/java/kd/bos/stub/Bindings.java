// Stand-in for the business platform: its metadata of which plug-ins serve which entity, operation or form,
// read from the plain files (platform-bindings.txt) that ship with each module's main code.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public final class Bindings {

    private static List<String[]> lines;

    private Bindings() {
    }

    /** Every line of that kind ("op", "form", ...) whose next words are the given keys; each line split on blanks. */
    public static synchronized List<String[]> find(String kind, String... keys) {
        if (lines == null) {
            lines = read();
        }
        List<String[]> found = new ArrayList<>();
        for (String[] line : lines) {
            if (line[0].equals(kind) && line.length > keys.length
                    && Arrays.equals(Arrays.copyOfRange(line, 1, keys.length + 1), keys)) {
                found.add(line);
            }
        }
        return found;
    }

    /** Creates an instance of each class named on the lines, from the given word on. */
    public static List<Object> instances(List<String[]> lines, int from) {
        List<Object> objects = new ArrayList<>();
        for (String[] line : lines) {
            for (int i = from; i < line.length; i++) {
                try {
                    objects.add(Class.forName(line[i]).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + line[i], e);
                }
            }
        }
        return objects;
    }

    private static List<String[]> read() {
        List<String[]> result = new ArrayList<>();
        try {
            Enumeration<URL> files = Bindings.class.getClassLoader().getResources("platform-bindings.txt");
            while (files.hasMoreElements()) {
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        line = line.trim();
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            result.add(line.split("\\s+"));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
