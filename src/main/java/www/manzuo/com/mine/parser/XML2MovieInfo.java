/*
 * Collects a flat list of MovieInfo items from SAX events. Each movie tag starts a new item,
 * characters gathers text into the buffer, and endElement copies each known child tag's trimmed
 * text into the open item. The closing movie tag appends the item to movies. startDocument must
 * run first, since it creates the buffer and empties the list.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.MovieInfo;

/**
 * 电影列表
 */
public class XML2MovieInfo extends XML2Obj {
	
	private List<MovieInfo> movies = new ArrayList<MovieInfo>();
	
	public List<MovieInfo> getMovies() {
		return movies;
	}

	private MovieInfo movieInfo = null;
	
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
		// Tags outside a movie element are ignored, but the buffer is still emptied below.
		if(movieInfo != null){
			if(localName.equals("movie")){
				movies.add(movieInfo);
				movieInfo = null;
			}else if(localName.equals("mid")){
				movieInfo.setMid(buffer.toString().trim());
			}else if(localName.equals("name")){
				movieInfo.setName(buffer.toString().trim());
			}else if(localName.equals("img")){
				movieInfo.setImg(buffer.toString().trim());
			}else if(localName.equals("director")){
				movieInfo.setDirector(buffer.toString().trim());
			}else if(localName.equals("star")){
				movieInfo.setStar(buffer.toString().trim());
			}else if(localName.equals("showdate")){
				movieInfo.setShowdate(buffer.toString().trim());
			}else if(localName.equals("region")){
				movieInfo.setRegion(buffer.toString().trim());
			}else if(localName.equals("type")){
				movieInfo.setType(buffer.toString().trim());
			}else if(localName.equals("duration")){
				movieInfo.setDuration(buffer.toString().trim());
			}
		}	
		
		buffer.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		// 初始化 buffer 和解析状态
		buffer = new StringBuffer();
		// The same list object is reused, so a list returned by getMovies before a new parse is
		// emptied too.
		movies.clear();
		movieInfo = null;
		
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
		// An unclosed movie is replaced here without being added.
		if (localName.equals("movie")) {
			movieInfo = new MovieInfo();
		}
	}

	@Override
	public List getList() {
		return null;
	}

	public int getSize() {
		return movies == null ? 0 : movies.size();
	}

}
