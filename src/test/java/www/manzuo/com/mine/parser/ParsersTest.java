/*
 * Parses the replacement server's catalogue documents and hand-written replies with the app's SAX
 * handlers, then queries the handlers' results. A plain Application is configured, so the app's
 * own application class is not created. The parse helper reads a file under the server's data
 * directory as UTF-8 and returns the same handler for chaining.
 */
package www.manzuo.com.mine.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Xml;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import www.manzuo.com.mine.domain.Categorie;
import www.manzuo.com.mine.domain.City;
import www.manzuo.com.mine.domain.NearBranch;

/** Lists and replies as the app parses them; the catalogue documents are the replacement server's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParsersTest {

    static <T extends XML2Obj> T parse(String path, T handler) throws Exception {
        // Reads the whole file as UTF-8 and feeds it to the handler in one parse.
        Xml.parse(new String(Files.readAllBytes(new File("stubs/server/data/" + path).toPath()), "UTF-8"), handler);
        return handler;
    }

    @Test
    public void citySearchFindsByNameAndCodePrefix() throws Exception {
        XML2City cities = parse("china/citylist2.xml", new XML2City());
        assertEquals("shanghai", cities.getCityFromName("上海").getCode());
        // Lookup by name needs the whole name; a prefix gives null.
        assertNull(cities.getCityFromName("上"));
        // Fuzzy search ignores case: SH finds two cities.
        assertEquals(2, cities.fuzzySearch("SH").size());
        // Fuzzy search also matches the start of a name.
        City guangzhou = cities.fuzzySearch("广").get(0);
        assertEquals("guangzhou", guangzhou.getCode());
    }

    @Test
    public void subCategoriesKeepTheirParent() throws Exception {
        XML2Categorie xml = parse("china/beijing/categories.xml", new XML2Categorie());
        Categorie all = xml.getCategories().get(0);
        Categorie food = xml.getCategories().get(1);
        assertFalse(all.hasSub());
        assertTrue(food.hasSub());
        // Each sub category keeps its own type string.
        assertEquals("1", food.getSubCategores().get(1).type);
        assertEquals("全部", xml.getCategorieName(0));
        assertEquals("西餐", xml.getCategorieName(12));
    }

    @Test
    public void nearbyBranchesMergeByIdAndPinTheirDealType() throws Exception {
        XML2NearBranch xml = new XML2NearBranch();
        Xml.parse("<response><result>0</result><cuttotal>1</cuttotal>"
                + "<branch><id>b1</id><name>A</name><latitude>39.9</latitude><longitude>116.4</longitude>"
                + "<promotion><id>1001</id><type2>2</type2></promotion></branch>"
                + "<branch><id>b2</id><name>B</name><promotion><id>1002</id><type2>1</type2></promotion></branch>"
                + "<branch><id>b1</id><name>A</name><promotion><id>1003</id><type2>1</type2></promotion>"
                + "<promotion><id>1001</id><type2>2</type2></promotion></branch></response>", xml);
        // Four promotion elements carry three distinct ids, so the repeated 1001 is kept only
        // once.
        assertEquals(3, xml.getSimpleProducts().size());
        NearBranch b1 = xml.getNearBranchs().get(0);
        // Both b1 elements merge into one branch, so there are two branches in first-seen order.
        assertEquals(2, xml.getNearBranchs().size());
        assertEquals("b1", b1.getId());
        // b1 holds 1001 and 1003, without the repeated 1001.
        assertEquals(2, b1.getList().size());
        // The type comes from b1's first promotion and stays 2 although 1003 has type 1. A new
        // branch has no type.
        assertEquals("2", b1.getProductType());
        assertNull(new NearBranch().getProductType());
    }

    @Test
    public void mobileBindErrorCarriesTheServerText() throws Exception {
        XMl2MobileBind bind = new XMl2MobileBind();
        Xml.parse("<response><result>-1</result><rdesc>验证码错误</rdesc><msg>验证码错误</msg></response>", bind);
        assertEquals("-1", bind.result);
        // The error text comes from the reply's rdesc and msg fields, which both hold the same
        // text here, so this cannot tell them apart.
        assertEquals("验证码错误", bind.resultContent);
    }
}
