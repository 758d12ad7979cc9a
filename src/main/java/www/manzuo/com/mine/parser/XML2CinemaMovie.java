/*
 * Turns a SAX event stream of movie schedules into MovieSchedule objects nested three levels deep:
 * a schedule holds sets, and each set holds showtimes. startElement creates the holder for
 * whichever of these opens. endElement checks the innermost open holder first, so a tag is routed
 * to the showtime, then to the set, then to the schedule. Each closing container tag attaches its
 * holder to its parent, and a closed schedule is appended to movies. startDocument creates the
 * buffer and must come first.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.MovieSchedule;
import www.manzuo.com.mine.domain.MovieScheduleInfo;
import www.manzuo.com.mine.domain.MovieShowTime;

public class XML2CinemaMovie extends XML2Obj {

	private String cid = "";
	private List<MovieSchedule> movies = new ArrayList<MovieSchedule>();
	
	private MovieSchedule movieSchedule = null;
	private MovieScheduleInfo movieScheduleInfo = null;
	private MovieShowTime movieShowTime = null;
	
	private StringBuffer buffer = null;

	public String getCid() {
		return cid;
	}
	
	/**
	 * Results are read here. The same list object is cleared at the start of each parse.
	 */
	public List<MovieSchedule> getMovies() {
		return movies;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (movieSchedule != null) {
			// A non-null holder marks an open level, so the order of these checks decides where a
			// field goes. For example, a date tag inside a set goes to movieScheduleInfo.
			if (movieShowTime != null) {
				if (localName.equals("showtime")) {
					// A showtime that closes outside any set is dropped, but it is still cleared.
					if (movieScheduleInfo != null) {
						movieScheduleInfo.addShowTime(movieShowTime);
					}
					movieShowTime = null;
				} else {
					if (localName.equals("type")) {
						movieShowTime.setType(buffer.toString().trim());
					} else if (localName.equals("tlist")) {
						movieShowTime.setTlist(buffer.toString().trim());
					}
				}
			} else if (movieScheduleInfo != null) {
				if (localName.equals("set")) {
					if (movieSchedule != null) {
						movieSchedule.addSchedule(movieScheduleInfo);
					}
					movieScheduleInfo = null;
				} else if (localName.equals("date")) {
					movieScheduleInfo.setDate(buffer.toString().trim());
				}
			} else {
				// Closing a schedule also clears the inner holders, so a set or showtime left
				// unclosed inside it cannot carry over into the next schedule.
				if (localName.equals("schedule")) {
					movies.add(movieSchedule);
					movieSchedule = null;
					movieScheduleInfo = null;
					movieShowTime = null;
				} else if (localName.equals("mid")) {
					movieSchedule.setMid(buffer.toString().trim());
				} else if (localName.equals("mname")) {
					movieSchedule.setName(buffer.toString().trim());
				} else if (localName.equals("grade")) {
					movieSchedule.setGrade(buffer.toString().trim());
				} else if (localName.equals("duration")) {
					movieSchedule.setDuration(buffer.toString().trim());
				}
			}
		}
		// The buffer is cleared after every closing tag so text from one element never prefixes
		// the next.
		buffer.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		movies.clear();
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
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("schedule")) {
			movieSchedule = new MovieSchedule();
		} else if (localName.equals("set")) {
			movieScheduleInfo = new MovieScheduleInfo();
		} else if (localName.equals("showtime")) {
			movieShowTime = new MovieShowTime();
		}
	}

	public int getSize() {
		return movies == null ? 0 : movies.size();
	}
	
	@Override
	public List getList() {
		return null;
	}
}
