/*
 * Orders version strings such as "1.2.3-feat2-hotfix4". parseVersion cuts out each known part by
 * regex and returns the matched texts, keyed by the regex text, in order of position.
 * compareVersion compares those parts in a fixed priority through compareNormalVersion, which
 * reads a missing part as 0. The sorting helpers wrap compareVersion and sort the given list in
 * place.
 */
package weaver.monitor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.LinkedMap;

public class VersionUtil {
    /**
     * Positive if s1 is bigger than s2, negative if smaller, 0 if equal
     * @param s1 v1
     * @param s2 v2
     * @return Compare results
     */
    public static int compareVersion(String s1,String s2){
        // Priority order for comparison: the dotted number decides first, then feat, snapshot,
        // release, hotfix and weaver, and last the bare digits fallback. The strings must equal
        // the keys parseVersion stores, since lookups go by exact regex text.
        String[] suffixes = new String[]{"(?<=^|[._-a-zA-Z])\\d+(\\.\\d+)+(.*?)","(-|\\.)feat\\d+(\\.\\d+)?","(-|\\.)snapshot","(-|\\.)release",
                "(-|\\.)hotfix\\d+","(-|\\.)weaver\\.\\d+","\\d+"};
        LinkedMap<String,String> s1Map = parseVersion(s1);
        LinkedMap<String,String> s2Map = parseVersion(s2);
        for(String suffix:suffixes){
            // A part absent from one version becomes "", which compareNormalVersion reads as 0, so
            // "1.2-hotfix3" is newer than "1.2".
            String v1 = Util.null2String(s1Map.get(suffix),"");
            String v2 = Util.null2String(s2Map.get(suffix),"");
            int compareRes = compareNormalVersion(v1,v2);
            if(compareRes!=0){
                return compareRes;
            }
        }
        return 0;
    }

    /**
     * Pick up version string
     * @param s original version string
     * @return the recognised version parts joined together
     */
    public static String pickUpVersionStr(String s){
        LinkedMap<String,String> map = parseVersion(s);
        return map.values().stream().collect(Collectors.joining(""));
    }

    /**
     * 解析版本信息
     */
    private static LinkedMap<String,String>  parseVersion(String s){
        // The dotted number is tried last, so it runs on a string from which the tagged parts are
        // already cut; all matching ignores case.
        String[] suffixes = new String[]{"(-|\\.)feat\\d+(\\.\\d+)?","(-|\\.)snapshot","(-|\\.)release",
                "(-|\\.)hotfix\\d+","(-|\\.)weaver\\.\\d+","(?<=^|[._-a-zA-Z])\\d+(\\.\\d+)+(.*?)"};
        LinkedMap<String,Pattern> patternCache = new LinkedMap<String,Pattern>();
        for (String suffix : suffixes) {
            patternCache.put(suffix,Pattern.compile(suffix,Pattern.CASE_INSENSITIVE));
        }
        List<Pair<Integer,String,String>> matches = Collections.synchronizedList(new ArrayList<Pair<Integer,String,String>>());
        for (String suffix : patternCache.keySet()) {
            Pattern pattern = patternCache.get(suffix);
            Matcher m = pattern.matcher(s);
            if(m.find()){
                synchronized (matches){
                    matches.add(new Pair<Integer,String,String>(m.start(),m.group(),suffix));
                    // Every occurrence of the matched text is removed, so m.start() for later
                    // patterns is an offset in the shortened string, not in the original.
                    s = s.replace(m.group(),"");
                }
            }
        }
        Collections.sort(matches,Comparator.comparing(Pair::getKey));
        LinkedMap<String,String> res = new LinkedMap<String,String>();
        for (Pair<Integer, String,String> match : matches) {
            res.put(match.getReg(),match.getValue());
        }

        // When no known part matched, the first run of digits, or "0" if there is none, is stored
        // under the bare "\\d+" key, which compareVersion checks last.
        if(res.size()==0){
            String findV = "0";
            Pattern pattern = Pattern.compile("\\d+");
            Matcher m = pattern.matcher(s);
            if(m.find()){
                findV = m.group();
            }
            res.put("\\d+",findV);
        }

        return res;
    }

    public static void comparatorVersion(List<String> labelList,final boolean orderDesc) {
        Collections.sort(labelList,new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                try {
                    int diff = VersionUtil.compareVersion(o1,o2);
                    if(diff>0){
                        return orderDesc?-1:1;
                    }else if(diff==0){
                        return 0;
                    }else{
                        return orderDesc?1:-1;
                    }

                } catch (Exception e) {}
                // Any exception from compareVersion, such as a number too long for Long.parseLong,
                // makes the pair count as equal.
                return 0;
            }
        });
    }

    public static String getMaxVersion(List<String> list) {
        if(list==null||list.size()==0){
            return "";
        }
        // Sorts the caller's list ascending in place, so the last element is the highest version;
        // getMinVersion below takes the first instead.
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return VersionUtil.compareVersion(o1,o2);
            }
        });
        return list.get(list.size()-1);
    }

    public static String getMinVersion(List<String> list) {
        if(list==null||list.size()==0){
            return "";
        }
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return VersionUtil.compareVersion(o1,o2);
            }
        });
        return list.get(0);
    }

    public static int compareNormalVersion(String v1,String v2){
        // Only digits and the separators . _ - survive, so "-hotfix12" becomes "-12", and a blank
        // part becomes "0".
        v1 = Util.isBlank(v1)?"0":v1.replaceAll("[^0-9._-]","");
        v2 = Util.isBlank(v2)?"0":v2.replaceAll("[^0-9._-]","");
        if(v1.equals(v2)){
            return 0;
        }
        String[] version1Array = Arrays.stream(v1.split("[._-]")).filter(s->!Util.isBlank(s)).toArray(String[]::new);
        String[] version2Array = Arrays.stream(v2.split("[._-]")).filter(s->!Util.isBlank(s)).toArray(String[]::new);
        int index = 0;
        int minLen = Math.min(version1Array.length, version2Array.length);
        long diff = 0;
        // Walks the shared positions while the numbers match; "1.2.10" against "1.2.9" stops at
        // index 2 with diff 1.
        while (index < minLen
                && (diff = Long.parseLong(version1Array[index])
                - Long.parseLong(version2Array[index])) == 0) {
            index++;
        }
        // When all shared positions are equal, the longer side wins only if one of its remaining
        // parts is above zero, so "1.2" equals "1.2.0" while "1.2.1" is bigger.
        if (diff == 0) {
            for (int i = index; i < version1Array.length; i++) {
                if(Long.parseLong(version1Array[i])>0){
                    return 1;
                }
            }
            for (int i = index; i < version2Array.length; i++) {
                if(Long.parseLong(version2Array[i])>0){
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * Holds one regex match: key is its offset, value is the matched text, and reg is the pattern
     * string.
     */
    public static class Pair<K,V,R>{
        private K key;
        private R reg;
        private V value;

        public Pair(K key, V value,R reg) {
            this.key = key;
            this.value = value;
            this.reg = reg;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public R getReg() {
            return reg;
        }
    }

}
