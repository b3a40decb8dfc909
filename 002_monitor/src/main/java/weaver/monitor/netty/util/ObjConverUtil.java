package weaver.monitor.netty.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class ObjConverUtil {

    /**
     * Java-deserializes bytes into an object of the type of obj (obj only gives the type). The bytes
     * come from a peer, so only that type, its subclasses and the classes of java.lang, java.util,
     * java.math and java.time (for the fields they hold) are read; any other class is refused before
     * an object of it is made.
     */
    @SuppressWarnings("unchecked")
    public static <T> T binary2javaObj(byte[] bytes, T obj) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> type = super.resolveClass(desc);
                // an array makes no object of its element type: each element is resolved here itself
                if (!type.isArray() && !type.getName().matches("java\\.(lang|util|math|time)\\..*")
                        && !obj.getClass().isAssignableFrom(type)) {
                    throw new InvalidClassException(desc.getName(), "not a " + obj.getClass().getName());
                }
                return type;
            }
        }) {
            return (T) obj.getClass().cast(in.readObject());
        }
    }
}
