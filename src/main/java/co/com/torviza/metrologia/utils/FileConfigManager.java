/*
 * Loads one XML configuration file into static state and answers lookups of attribute values on
 * the root's direct children. inicializar must run before getChildValue, because getChildValue
 * reads the shared document and would fail if it were still null.
 */
package co.com.torviza.metrologia.utils;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class FileConfigManager{
    //la instancia
    public static FileConfigManager instancia;
    //EL FILE CONF
    public static String file;
    public static Document document;

    
    /**
     * Parses the file and stores the result in the static document. Any parse or read failure
     * prints the exception and ends the JVM with status 1, so a null document is never stored.
     */
    public static void inicializar(String filename){
        file = filename;
        File f = new File(filename);
        
        SAXBuilder builder = new SAXBuilder();
        // No resolver entidades externas del archivo de configuracion
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = null;
        try{
             doc = builder.build(f);
        }
        catch(Exception e){
            System.out.println(e.toString());
            System.exit(1);
        }
        document = doc;
    }


    
    public static String getChildValue(String hijo, String atributo){
        Element root = document.getRootElement();
        Element child = root.getChild(hijo);
        // A missing child element, a missing attribute and an empty value all return null. For
        // example, with <db-x url=""/>, asking for url or pwd returns null.
        if(child==null){
            return null;
        }
        String val = child.getAttributeValue(atributo);
        if(val==null)
            return null;
        if(val.equals(""))
            return null;
        return val;
    }
}
