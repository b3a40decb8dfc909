/*
 * Collects the directories directly under the classpath root that contain a rule.properties file,
 * and returns them in a fixed order. The scan runs once, in the constructor. A first pass adds
 * only the first directory whose name contains rule-base, and a second pass adds every other
 * qualifying directory in listFiles order. The Holder class creates the shared instance on the
 * first getInstance call.
 */
package weaver.monitor.env;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EnvRuleLoader {

    /**
     * Index 0 holds the rule-base directory when one exists, and the other rule directories follow
     * it.
     */
    private List<File> ruleDirs = new ArrayList<>();

    /**
     * Builds a new array on each call, so callers can change the array without touching this list.
     */
    public File[] getRuleDirs() {
        return ruleDirs.toArray(new File[ruleDirs.size()]);
    }

    private static class Holder {
        private static final EnvRuleLoader helper = new EnvRuleLoader();
    }

    /**
     * Holder is initialized only on this first call, and the JVM runs that initialization once
     * even when the first calls are concurrent.
     */
    public static EnvRuleLoader getInstance() {

        return Holder.helper;
    }

    public EnvRuleLoader() {
        // getResource returns a URL-encoded path, for example with %20 for a space, so it is
        // decoded before use as a file path. If decoding fails, the encoded path is kept.
        String resoucePath = getClass().getResource("/").getPath();
        try {
            resoucePath = URLDecoder.decode(resoucePath, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        File classpath = new File(resoucePath);
        InputStream reloadInput = null;

        // the first rule-base directory is added ahead of all others
        for (File file:classpath.listFiles()){
            File ruprop = new File(file.getAbsolutePath(),"rule.properties");
            if((file.isDirectory() && file.getName().contains("rule-base") && ruprop.exists())){
                try{
                    ruleDirs.add(file);
                    break;
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // This pass skips every name containing rule-base, so rule-base directories after the
        // first one are never added.
        for (File file:Objects.requireNonNull(classpath.listFiles())){
            File ruprop = new File(file.getAbsolutePath(),"rule.properties");
            if(file.isDirectory() && !file.getName().contains("rule-base") && ruprop.exists()){
                try{
                    ruleDirs.add(file);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

    }
}
