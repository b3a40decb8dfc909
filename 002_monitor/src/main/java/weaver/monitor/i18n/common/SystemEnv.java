/*
 * Resolves UI label text for the language bound to the current thread, read from
 * ThreadVarLanguage, which defaults to id 7. Numeric labels are looked up through LabelComInfo and
 * fall back to a caller-supplied description. The batch method for Chinese text keys looks each
 * Chinese key up through LabelComInfo4CN by its trimmed text and returns the key unchanged when
 * nothing is found. When the cnDescTempStatus property in monitor_i18n.properties is true, each
 * missed key is also inserted into weaverops.i18n_cndesc_temp. That flag is read once in the
 * static initialiser, after the logger and configuration path are set, since static fields
 * initialise in textual order.
 */
package weaver.monitor.i18n.common;

import cn.hutool.core.util.IdUtil;

import com.alibaba.druid.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.JdkIdGenerator;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.i18n.cache.LabelComInfo;
import weaver.monitor.i18n.cache.LabelComInfo4CN;
import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

public class SystemEnv  {
    private static JdbcTemplate jdbcTemplate= SpringContextUtil.getBean(JdbcTemplate.class);
    private static Logger logger = Logger.getLogger(SystemEnv.class);
    private  static JdkIdGenerator idGenerator =new JdkIdGenerator();

    /**
     * Uses the thread's language id; the initial 7 is immediately replaced by the value from
     * ThreadVarLanguage.
     */
    public static String getHtmlLabelName(Integer labelid, String desc) {
        int languageid = 7;
        languageid= ThreadVarLanguage.getLang();

        return getHtmlLabelName(labelid,languageid,desc);
    }
    public static String getHtmlLabelName(Integer labelid, String desc,String[] placeholders){
        int languageid = 7;
        languageid= ThreadVarLanguage.getLang();
        return getHtmlLabelName(labelid,languageid,desc,placeholders);
    }

    /**
     * The label counts as missing when it is null, empty or the literal text "null", in which case
     * desc is returned.
     */
    public static String getHtmlLabelName( Integer labelid,int languageid, String desc) {
        LabelComInfo labelinfo=new LabelComInfo();
        String label=labelinfo.getLabelname(labelid,languageid);
        if( label==null|| label.equals("null")|| "".equals(label)) {
            return desc;
        }else {
            return label;
        }
    }

    /**
     * Replaces {0}, {1} and so on by position, every occurrence of each; e.g. "{0} of {1}" with
     * ["3","5"] becomes "3 of 5". Tokens without a matching array entry stay as they are.
     */
    public static String getHtmlLabelName( Integer labelid,int languageid, String desc,String[] placeholders) {
        String rst=getHtmlLabelName(labelid,languageid,desc);
        int cnt=0;
        for(String placeholder:placeholders){
            rst=rst.replace("{"+cnt+"}",placeholder);
            cnt++;
        }

        return rst;
    }
    
    /**
     * Returns cnKey unchanged; no lookup is done for a single key.
     */
    public static String getHtmlLabelName4CNKey(String cnKey) {
        int languageid = 7;
        languageid =ThreadVarLanguage.getLang();
        return cnKey;
    }
    
    /**
     * Concatenates the result for each key in order with no separator; the two fixed keys in the
     * first test are always copied untranslated.
     */
    public static String getHtmlLabelName4CNKey(List<String> CNKeyList) {
        int languageid = 7;
        languageid =ThreadVarLanguage.getLang();
        StringBuilder multiData = new StringBuilder();
        for (String CNKey : CNKeyList) {
            if ("任务号".equals(CNKey) || "客户编号".equals(CNKey)) {
                multiData.append(CNKey);
                continue;
            }

            String regEx = "[\\u4e00-\\u9fa5]";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(CNKey);
            //有中文
            if (m.find()) {
                multiData.append(getHtmlLabelName4CNKey(languageid, CNKey));
            } else {
                multiData.append(CNKey);
            }
        }
        return multiData.toString();
    }
    
    /**
     * Text without Chinese characters or the listed full-width punctuation is returned at once,
     * skipping both the lookup and the recording.
     */
    private static String getHtmlLabelName4CNKey(int languageid,String CNKey) {
        LabelComInfo4CN labelComInfo4CN = new LabelComInfo4CN();
        if(!isContainChinese(CNKey)){
            return CNKey;
        }
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
        Date date=new Date();
        format.format(date);
        // The lookup key is trimmed, but on a miss the original untrimmed key is both returned and
        // recorded.
        String label = labelComInfo4CN.getLabelname4CN(CNKey.trim(), languageid);
        if (label != null && !label.equals("null") && !"".equals(label)) {
            return label;
        }
        // Record untranslated Chinese text when enabled in monitor_i18n.properties
        if(cnDescTempStatus){
            String cnKeyData=CNKey;
            // Each miss inserts a new row with a fresh snowflake id, so the same text can be
            // recorded many times; a database failure is logged and the untranslated key is still
            // returned.
            try {
				long snowflakeNextId = IdUtil.getSnowflakeNextId();
				String sql="INSERT INTO weaverops.i18n_cndesc_temp(cndesc, id) VALUES(?, ?)";
				jdbcTemplate.update(sql, new Object[]{cnKeyData, snowflakeNextId});
			} catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        return CNKey;
    }

    /**
     * True when the string contains a CJK ideograph or one of the listed full-width punctuation
     * marks; null or empty gives false.
     */
    private static boolean isContainChinese(String str) {
		if (StringUtils.isEmpty(str)){
			return false;
		}
        //匹配正则表达式
		Pattern p = Pattern.compile("[\\u4e00-\\u9fa5|\\！|\\，|\\。|\\（|\\）|\\《|\\》|\\“|\\”|\\？|\\：|\\；|\\【|\\】]");
		//验证
		Matcher m = p.matcher(str);
		if (m.find()) {
			return true;
		}
		return false;
	}
	private static boolean cnDescTempStatus=false;
    private static String MONITOR_I18N_PATH=RuntimeUtil.getMonitorAppConf()+ File.separator+"monitor_i18n.properties";
    static {
        Properties properties=new Properties();
        FileInputStream fileInputStream=null;
        try {
            fileInputStream=new FileInputStream(MONITOR_I18N_PATH);
            properties.load(fileInputStream);
        }catch (FileNotFoundException e){
            logger.error("cnDescTempStatus初始化失败");
        }catch (IOException e){
            logger.error("cnDescTempStatus初始化失败");
        }finally {
            if(fileInputStream!=null){
                try {
                    fileInputStream.close();
                }catch (IOException e){
                    logger.error(e.getMessage(), e);
                }
            }
        }
        // If the file could not be read, the Properties object is empty, getProperty yields null
        // and Boolean.valueOf(null) is false, so recording stays off; only "true", in any letter
        // case, turns it on.
        cnDescTempStatus=Boolean.valueOf(properties.getProperty("cnDescTempStatus"));
    }
}
