/*
 * Parses a deal document from the server's catalogue, and getdeallist replies built by wrapping a
 * catalogue promotion in order fields. Replies go through a SAX parse and two list builds on the
 * same text; the tests check that each ticket is paired with its deal, the total price, the code
 * split and that the cached copy reloads to the same pairing.
 */
package www.manzuo.com.mine.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Xml;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.ProductRetailerBranch;
import www.manzuo.com.mine.domain.Ticket;

/** A deal's detail with its retailer's branches, and the order list pairing deals with promotions. */
@RunWith(RobolectricTestRunner.class)
public class OrderParsersTest {

    @Test
    public void dealCarriesItsRetailerBranches() throws Exception {
        Product p = ParsersTest.parse("china/prm/0/1001.xml", new XML2Product()).getProduct("1001");
        assertEquals("老北京火锅", p.getName());
        List<ProductRetailerBranch> branches = p.getBranchAddressList();
        assertEquals(2, branches.size());
        assertEquals("聚宝源铜锅涮肉(海淀店)", branches.get(1).getName());
        assertEquals("116.2980", branches.get(1).getLon());
    }

    /** A getdeallist reply: each deal holds its order fields, then the deal's promotion from the catalogue. */
    static String deal(String id, int count, String pid) throws Exception {
        // Reads the deal's catalogue document from the server's data as UTF-8.
        String prm = new String(Files.readAllBytes(new File("stubs/server/data/china/prm/0/" + pid + ".xml").toPath()), "UTF-8");
        // Cuts from the first promotion tag to the end of the last one; 12 is the length of the
        // closing tag, so that tag is kept. The idcode for D1 is D1A,D1B, which the test expects
        // to split into two codes.
        return "<deal><id>" + id + "</id><dealnum>" + count + "</dealnum><idcode>" + id + "A," + id + "B</idcode><extracharge>5</extracharge>"
                + prm.substring(prm.indexOf("<promotion>"), prm.lastIndexOf("</promotion>") + 12) + "</deal>";
    }

    static XML2Ticket load(String xml) throws Exception {
        // Runs the SAX parse, then both list builds, on the same raw text.
        XML2Ticket tickets = new XML2Ticket();
        Xml.parse(xml, tickets);
        tickets.setXMLToList(xml);
        tickets.setProductToList(xml);
        return tickets;
    }

    @Test
    public void orderListPairsEachDealWithItsPromotion() throws Exception {
        XML2Ticket tickets = load("<response><result>0</result><list>" + deal("D1", 2, "1001") + deal("D2", 3, "1002") + "</list></response>");
        Ticket second = tickets.getTickets().get(1);
        assertEquals("D2", second.getId());
        assertEquals("1002", second.getProduct().getId());
        // Total is the deal's price times dealnum plus extracharge: for D2, 1002's price times 3
        // plus 5.
        assertEquals(Double.valueOf(second.getProduct().getPriceOff()) * 3 + 5, second.getTotalPrice(), 0.001);
        assertArrayEquals(new String[] { "D1A", "D1B" }, tickets.getTickets().get(0).getCodes());
        // the cached copy (getXml) loads back to the same pairing
        Ticket cached = load(tickets.getXml()).getTickets().get(1);
        assertEquals("D2", cached.getId());
        assertEquals("1002", cached.getProduct().getId());
    }
}
