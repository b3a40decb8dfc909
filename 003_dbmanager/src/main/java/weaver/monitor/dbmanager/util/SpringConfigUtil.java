/*
 * Parses a Spring XML file and collects the name/value attributes of the property elements inside
 * each bean whose id is dataSource. The result is a flat map, and any parse or read failure
 * becomes a RuntimeException naming the file.
 */
package weaver.monitor.dbmanager.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <pre>
 * 读取运维平台Spring数据源文件中id为dataSource的bean的属性（driverClassName、url、username、password、name等）。
 *
 * </pre>
 *
 */
public class SpringConfigUtil {
    public static Map<String, String> readDatabaseConfig(String xmlPath) {
        Map<String, String> config = new HashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature set, a document containing a DOCTYPE declaration fails to parse
            // and ends in the RuntimeException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            NodeList beans = builder.parse(new File(xmlPath)).getElementsByTagName("bean");
            for (int i = 0; i < beans.getLength(); i++) {
                Element bean = (Element) beans.item(i);
                // Every bean with this id is read. If several exist, a later property with the
                // same name replaces the earlier value.
                if (!"dataSource".equals(bean.getAttribute("id"))) {
                    continue;
                }
                // getElementsByTagName searches all descendants, so property elements nested
                // deeper in the bean are collected too.
                NodeList properties = bean.getElementsByTagName("property");
                for (int j = 0; j < properties.getLength(); j++) {
                    Element property = (Element) properties.item(j);
                    // A missing value or name attribute yields "", for example a property whose
                    // value is written as a child element.
                    config.put(property.getAttribute("name"), property.getAttribute("value"));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("读取数据源配置失败: " + xmlPath, e);
        }
        // A file with no dataSource bean yields an empty map, not an error.
        return config;
    }
}
