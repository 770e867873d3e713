package quasalor.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

/**
 * A Reader that returns the strings of a List, each followed by the line separator
 */
public class ListReader extends Reader {
private final Iterator<String> it;
private final String lineSep=System.lineSeparator();
private final int sepLen=lineSep.length();
private String item;
private int cnt;

public ListReader(List<String> strList){
    super();
    it=strList.iterator();
}

@Override
public int read(char[] cbuf, int off, int len) throws IOException {
    if(it.hasNext()) {
        item=it.next();
        cnt=item.length();
        item.getChars(0, cnt, cbuf, off);
        lineSep.getChars(0, sepLen, cbuf, off+cnt);
        return cnt+sepLen;
    } else
        return -1;
}

@Override
public void close() throws IOException {
}
}
