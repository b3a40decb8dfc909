/*
 * Regenerates one JSON label file per supported language in an i18nJson folder under the working
 * directory. createAllLabelFile builds the folder path and empties the folder. Then, for each
 * entry from getLangs, it reads that language's rows from i18n_label through
 * selectAlllabelByLanguageID and writes them with writeFile as a map from indexid to labelname.
 * The language list is built once and kept in a static field shared by all instances. The
 * JdbcTemplate is fetched from the Spring context when the class loads, so the context must be
 * ready by then.
 */
package weaver.monitor.i18n.common;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.i18n.entity.Language;
import weaver.monitor.util.SpringContextUtil;

public class CreateLabelJsonThread {
    /**
     * Looked up once when the class is initialised; every query in this class goes through it.
     */
    private static JdbcTemplate jdbcTemplate= SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Cache filled by the first getLangs call and returned by every later one.
     */
    private static List<Language> allLangs=new ArrayList<>();

    /**
     * Returns true whenever it completes; an IOException while writing a file propagates and stops
     * the remaining languages.
     */
    public boolean createAllLabelFile() throws IOException {
        String path = File.separator+"app" + File.separator + "build" + File.separator + "emonitor" + File.separator +"i18nJson";
        String currentPath = System.getProperty("user.dir");
        // Stripping a trailing bin directory makes a start from inside bin land in the same place,
        // e.g. user.dir /opt/mon/bin gives /opt/mon/app/build/emonitor/i18nJson.
        if (currentPath.endsWith(File.separator + "bin")) {
            currentPath = currentPath.substring(0, currentPath.length() - (File.separator + "bin").length());
        }
        path=currentPath+path;

        File folder = new File(path);
        if (!folder.exists() && !folder.isDirectory()) {
            folder.mkdirs();
        }
        File dir=new File(path);
        // Every existing entry, file or subfolder, is deleted so files for languages no longer
        // listed do not remain.
        File[] fileLists=dir.listFiles();
        for (File filename:fileLists){
            System.out.println(filename.getName());
            deleteFolder(path + File.separator + filename.getName());
        }
        List<Language> langs=getLangs();
        for (Language lang:langs) {
            lang.getLangtype();
            int langId=lang.getLangid();
            Map<String, String> labelJson=selectAlllabelByLanguageID(langId);
            // An empty result still yields a file holding a single entry under key "-1", so every
            // listed language gets a file named like 7_monitor.json.
            if (labelJson != null && labelJson.size()>0) {
                String jsonData = JSONObject.toJSONString(labelJson);
                writeFile(path + File.separator + langId + "_monitor.json", jsonData);
            }else {
                labelJson =new HashMap<>();
                labelJson.put("-1","无多语言数据");
                String jsonData = JSONObject.toJSONString(labelJson);
                writeFile(path + File.separator + langId + "_monitor.json", jsonData);
            }
        }

        return true;
    }

    /**
     * Removes a file or folder recursively; a missing path counts as success, and an IOException
     * yields false rather than being thrown.
     */
    private  boolean deleteFolder(String pathdest){
        try {
            File path=new File(pathdest);
            if(path.exists()){
                FileUtils.forceDelete(path);
            }
            return true;
        }catch (IOException e){
            return false;
        }
    }

    /**
     * Overwrites any existing file rather than appending, writes UTF-8, and closes the stream even
     * when the write fails.
     */
    public  void writeFile(String path,String json) throws IOException {
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path,false),"UTF-8"))) {
            bw.write(json);
        }
    }

    /**
     * Keys are indexid and values are labelname, both converted through String.valueOf, so a null
     * column becomes the text "null"; if two rows share an indexid, the later one wins.
     */
    public Map<String,String> selectAlllabelByLanguageID(int languageid){
        Map<String,String> labels=new HashMap<>();
        String sql="select * from i18n_label where languageid = ?";
        List<Map<String,Object>> tmps=jdbcTemplate.queryForList(sql,new Object[]{languageid});
        for (Map<String,Object> label:tmps) {
            labels.put(String.valueOf(label.get("indexid")),String.valueOf(label.get("labelname")));
        }

        return labels;
    }
    /**
     * Builds the fixed list of twelve languages, ids 7 to 23 with gaps, on the first call only;
     * later calls return the same list object.
     */
    public List<Language> getLangs(){
        List<Language> langs=null;
        if (allLangs.size()==0){
            langs=new ArrayList<>();
            Language language7 =new Language();
            language7.setLangid(7);
            language7.setLangtype("zh_CN");
            langs.add(language7);

            Language language8 =new Language();
            language8.setLangid(8);
            language8.setLangtype("en_US");
            langs.add(language8);
            Language language9 =new Language();
            language9.setLangid(9);
            language9.setLangtype("zh_TW");
            langs.add(language9);
            Language language12 =new Language();
            language12.setLangid(12);
            language12.setLangtype("ko_KR");
            langs.add(language12);
            Language language13 =new Language();
            language13.setLangid(13);
            language13.setLangtype("ru_RU");
            langs.add(language13);
            Language language15 =new Language();
            language15.setLangid(15);
            language15.setLangtype("ja_JP");
            langs.add(language15);
            Language language17 =new Language();
            language17.setLangid(17);
            language17.setLangtype("th_TH");
            langs.add(language17);
            Language language18 =new Language();
            language18.setLangid(18);
            language18.setLangtype("es_ES");
            langs.add(language18);
            Language language19 =new Language();
            language19.setLangid(19);
            language19.setLangtype("de_DE");
            langs.add(language19);
            Language language20 =new Language();
            language20.setLangid(20);
            language20.setLangtype("fr_FR");
            langs.add(language20);
            Language language21 =new Language();
            language21.setLangid(21);
            language21.setLangtype("pt_PT");
            langs.add(language21);
            Language language23 =new Language();
            language23.setLangid(23);
            language23.setLangtype("ar_AE");
            langs.add(language23);
            allLangs=langs;
        }

        return allLangs;
    }

}
