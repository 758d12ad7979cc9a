/*
 * SAX handler base holding a raw XML string and requiring each subclass to return its parsed items
 * as a list.
 */
package www.manzuo.com.mine.parser;

import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

/**
 * 实现XML2Object转换的基类
 */
public abstract class XML2Obj<T> extends DefaultHandler {
    String xml = null;

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getXml() {
        return xml;
    }

    public abstract List<T> getList();

}
