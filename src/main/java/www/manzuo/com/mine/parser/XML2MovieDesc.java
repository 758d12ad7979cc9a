/*
 * Builds one MovieDesc and its comments from SAX events. A movie tag starts a fresh description
 * and a comment tag a fresh MovieComment. characters gathers text into the buffer, and endElement
 * copies it into the description or, for name and content, into the open comment. A closing
 * comment tag attaches the comment to the description. A later movie element replaces an earlier
 * one, so only the last survives.
 */
package www.manzuo.com.mine.parser;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.MovieComment;
import www.manzuo.com.mine.domain.MovieDesc;

/**
 * 电影详细信息
 */
public class XML2MovieDesc extends XML2Obj {
	
	private MovieDesc movieDesc = null;
	
	private MovieComment movieComment = null;
	
	public MovieDesc getMovieDesc() {
		return movieDesc;
	}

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
		// Tags tested before the comment branches, such as grade or type, always set the
		// description, even inside a comment; only name is split by whether a comment is open.
		if(movieDesc != null){
			if(localName.equals("mid")){
				movieDesc.setMid(buffer.toString().trim());
			}else if(localName.equals("grade")){
				movieDesc.setGrade(buffer.toString().trim());
			}else if(localName.equals("desc")){
				movieDesc.setDesc(buffer.toString().trim());
			}else if(movieComment == null && localName.equals("name")){
				//不是评论的名字
				movieDesc.setName(buffer.toString().trim());
			}else if(localName.equals("img")){
				movieDesc.setImg(buffer.toString().trim());
			}else if(localName.equals("director")){
				movieDesc.setDirector(buffer.toString().trim());
			}else if(localName.equals("star")){
				movieDesc.setStar(buffer.toString().trim());
			}else if(localName.equals("showdate")){
				movieDesc.setShowdate(buffer.toString().trim());
			}else if(localName.equals("region")){
				movieDesc.setRegion(buffer.toString().trim());
			}else if(localName.equals("type")){
				movieDesc.setType(buffer.toString().trim());
			}else if(localName.equals("duration")){
				movieDesc.setDuration(buffer.toString().trim());
			}else if(localName.equals("comment")){
				if(movieComment != null){
					movieDesc.addComment(movieComment);
					movieComment = null;
				}
			}else if(localName.equals("name")){
				if(movieComment != null){
					movieComment.setName(buffer.toString().trim());
				}
			}else if(localName.equals("content")){
				if(movieComment != null){
					movieComment.setCotent(buffer.toString().trim());
				}
			}
		}	
		
		buffer.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
		// 初始化 buffer 和解析状态
		buffer = new StringBuffer();
		// Because this is cleared, getMovieDesc returns null after a document with no movie
		// element.
		movieDesc = null;
		movieComment = null;
		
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
		if (localName.equals("movie")) {
			//movie元素
			movieDesc = new MovieDesc();
			movieComment = null;
		}else if(localName.equals("comment")){
			//表示是评论
			movieComment = new MovieComment();
		}
	}

	@Override
	public List getList() {
		return null;
	}

}
