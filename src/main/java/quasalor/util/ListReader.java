/*
 * Streams a list's strings as characters in iteration order, each followed by the platform line
 * separator.
 */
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
private String item;
private int cnt;

public ListReader(List<String> strList){
    super();
    it=strList.iterator();
}

@Override
public int read(char[] cbuf, int off, int len) throws IOException {
    if(item==null || cnt>=item.length()) {
        if(!it.hasNext())
            return -1;
        item=it.next()+lineSep;
        cnt=0;
    }
    // A call copies from one string only, so it can return fewer than len characters even with
    // more strings left.
    int n=Math.min(len, item.length()-cnt);
    item.getChars(cnt, cnt+n, cbuf, off);
    cnt+=n;
    return n;
}

@Override
public void close() throws IOException {
}
}
