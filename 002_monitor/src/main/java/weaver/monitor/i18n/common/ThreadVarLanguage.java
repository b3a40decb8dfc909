/*
 * Keeps a language id string per thread; setLanguage stores it and getLang parses it, passing 7 as
 * the default when no value was set on the calling thread.
 */
package weaver.monitor.i18n.common;

import weaver.monitor.i18n.util.Util;

public class ThreadVarLanguage {
    
     private static ThreadLocal localVar = new ThreadLocal();
    
     public static void setLanguage(String language){
        localVar.set(language);
     }
    
     /**
      * Returns null when nothing is stored or the stored value is not a String.
      */
     private static String getLanguage(){
        try {
            Object o=localVar.get();
            if(o==null) {
                return null;
            }
            return (String) o;
        }catch (Exception e){
            return null;
        }

     }
     public static int getLang(){
            String lang=getLanguage();
            return Util.getIntValue(lang,7);
    }
}
