/*
 * Turns a SAX event stream into a list of MovieCinema objects: each cinema holds promotions and
 * movie schedules, each schedule holds dated sets, and each set holds show times. startElement
 * opens a fresh object for a cinema, promotion, schedule, set or showtime tag. characters collects
 * text into the shared buffer. endElement stores that text in the innermost open object, and on a
 * closing tag attaches the finished object to its parent and nulls its field. startDocument must
 * run first because it creates the buffer and clears earlier results.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.CinemaProduct;
import www.manzuo.com.mine.domain.MovieCinema;
import www.manzuo.com.mine.domain.MovieSchedule;
import www.manzuo.com.mine.domain.MovieScheduleInfo;
import www.manzuo.com.mine.domain.MovieShowTime;

public class XML2MovieCinema extends XML2Obj {
	
	private List<MovieCinema> movieCinemas = new ArrayList<MovieCinema>();

	public List<MovieCinema> getMovieCinemas() {
		return movieCinemas;
	}

	private MovieCinema movieCinema = null;
	
	private CinemaProduct cinemaProduct = null;
	
	private MovieSchedule movieSchedule = null;
	
	private MovieScheduleInfo movieScheduleInfo = null;
	
	private MovieShowTime movieShowTime = null;
 
	/**
	 * Holds only the current element's text, because both startElement and endElement empty it. It
	 * is null before startDocument and after endDocument.
	 */
	private StringBuffer buffer = null;

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		 // 解析出的字符放入 buffer
        buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		// Branch order picks which object a tag fills: the innermost open one, checked as
		// showtime, set, schedule, promotion, then the cinema itself. In
		// <cinema><promotion><name>X</name></promotion><name>Y</name></cinema>, X goes to the
		// product because cinemaProduct is still set. Y goes to the cinema because </promotion>
		// has cleared cinemaProduct.
		if(movieCinema != null){
			if(movieShowTime != null){
				if(localName.equals("showtime")){
					// A show time that closes outside any set is dropped, though its field is
					// still cleared.
					if(movieScheduleInfo != null){
						movieScheduleInfo.addShowTime(this.movieShowTime);
					}
					movieShowTime = null;
				}else if(localName.equals("type")){
					movieShowTime.setType(buffer.toString().trim());
				}else if(localName.equals("tlist")){
					movieShowTime.setTlist(buffer.toString().trim());
				}
			}else if(movieScheduleInfo != null){
				if(localName.equals("set")){
					if(movieSchedule != null){
						movieSchedule.addSchedule(movieScheduleInfo);
					}
					movieScheduleInfo = null;
				}else if(localName.equals("date")){
					movieScheduleInfo.setDate(buffer.toString().trim());
				}
			}else if(movieSchedule != null){
				// Closing a schedule also drops any set still open, so that set cannot attach to
				// the next schedule.
				if(localName.equals("schedule")){
					//加入schedule
					movieCinema.addSchedule(movieSchedule);
					movieSchedule = null;
					movieScheduleInfo = null;
				}else if(localName.equals("mid")){
					movieSchedule.setMid(buffer.toString().trim());
				}else if(localName.equals("mname")){
					movieSchedule.setName(buffer.toString().trim());
				}else if(localName.equals("grade")){
					movieSchedule.setGrade(buffer.toString().trim());
				}else if(localName.equals("duration")){
					movieSchedule.setDuration(buffer.toString().trim());
				}
					
			}else if(cinemaProduct != null){
				//表明是封装cinemaProduct
				if(localName.equals("promotion")){
					//加到MovieCinema
					movieCinema.addProduct(cinemaProduct);
					cinemaProduct = null;
				}else if(localName.equals("id")){
					cinemaProduct.setId(buffer.toString().trim());
				}else if(localName.equals("name")){
					cinemaProduct.setName(buffer.toString().trim());
				}else if(localName.equals("price")){
					cinemaProduct.setPrice(buffer.toString().trim());
				}else if(localName.equals("priceoff")){
					cinemaProduct.setPriceOff(buffer.toString().trim());
				}
			}else{
				// Closing a cinema resets every nested field, so half-built children of one cinema
				// never attach to the next.
				if(localName.equals("cinema")){
					//加入movieCinemas
					movieCinemas.add(movieCinema);
					movieCinema = null;
					//重新初始化
					cinemaProduct = null;
					movieSchedule = null;
					movieScheduleInfo = null;
					movieShowTime = null;
				}else if(localName.equals("cid")){
					movieCinema.setCid(buffer.toString().trim());
				}else if(localName.equals("name")){
					movieCinema.setName(buffer.toString().trim());
				}else if(localName.equals("addr")){
					movieCinema.setAddress(buffer.toString().trim());
				}else if(localName.equals("geo")){
					movieCinema.setGeo(buffer.toString().trim());
				}
			}
		}	
		
		// Emptied after every end tag, so a parent's end tag sees only the text after its last
		// child, not the child's content.
		buffer.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		// 初始化 buffer 和解析状态
		buffer = new StringBuffer();
		movieCinemas.clear();
		movieCinema = null;
		cinemaProduct = null;
		movieSchedule = null;
		movieScheduleInfo = null;
		movieShowTime = null;
		
	}

	@Override
	public void endDocument() throws SAXException {
		if (buffer != null) {
            buffer.setLength(0);
            buffer = null;
        }
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
		// A new cinema tag replaces any unclosed one. Tags not listed here only reset the buffer.
		if (localName.equals("cinema")) {
			movieCinema = new MovieCinema();
		}else if(localName.equals("promotion")){
			cinemaProduct = new CinemaProduct();
		}else if(localName.equals("schedule")){
			movieSchedule = new MovieSchedule();
		}else if(localName.equals("set")){
			movieScheduleInfo = new MovieScheduleInfo();
		}else if(localName.equals("showtime")){
			movieShowTime = new MovieShowTime();
		}
	}

	@Override
	public List getList() {
		return null;
	}

	public int getSize() {
		return movieCinemas == null ? 0 : movieCinemas.size();
	}

}
