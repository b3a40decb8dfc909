package weaver.monitor.netty.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class ObjConverUtil {

    /**
     * Java-deserializes bytes into an object of the type of obj (obj only gives the type).
     */
    @SuppressWarnings("unchecked")
    public static <T> T binary2javaObj(byte[] bytes, T obj) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (T) obj.getClass().cast(in.readObject());
        }
    }
}
