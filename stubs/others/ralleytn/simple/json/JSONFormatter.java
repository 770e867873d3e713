/*
 * Stand-in for the ralleytn simple-json library's JSONFormatter, written from its callers in this
 * project: pretty prints JSON text, one member per line, indenting each level by the indent
 * count of tabs (default) or spaces.
 */
package others.ralleytn.simple.json;

public class JSONFormatter {

    private boolean useTabs = true;
    private int indent = 1;

    public JSONFormatter() {
    }

    public void setUseTabs(boolean useTabs) {
        this.useTabs = useTabs;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public String format(String json) {
        String unit = (useTabs ? "\t" : " ").repeat(Math.max(indent, 0));
        StringBuilder b = new StringBuilder(json.length() * 2);
        int level = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            switch (c) {
                case '"' -> {
                    int end = JSONParser.stringEnd(json, i);
                    b.append(json, i, end + 1);
                    i = end;
                }
                case '{', '[' -> {
                    int next = nextNonSpace(json, i + 1);
                    if (next < json.length() && json.charAt(next) == (c == '{' ? '}' : ']')) {
                        b.append(c).append(json.charAt(next));   // empty object or array
                        i = next;
                    } else {
                        b.append(c).append('\n').append(unit.repeat(++level));
                    }
                }
                case '}', ']' -> b.append('\n').append(unit.repeat(level = Math.max(level - 1, 0))).append(c);
                case ',' -> b.append(c).append('\n').append(unit.repeat(level));
                case ':' -> b.append(": ");
                default -> {
                    if (!Character.isWhitespace(c)) {
                        b.append(c);
                    }
                }
            }
        }
        return b.toString();
    }

    private static int nextNonSpace(String s, int from) {
        while (from < s.length() && Character.isWhitespace(s.charAt(from))) {
            from++;
        }
        return from;
    }
}
