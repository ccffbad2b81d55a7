// Stand-in for Brigadier (cursor over the typed command line): only the members the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(() -> message, string, cursor);
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Reads while the predicate accepts the next char. */
    public String readWhile(java.util.function.IntPredicate accept) {
        int start = cursor;
        while (canRead() && accept.test(peek())) cursor++;
        return string.substring(start, cursor);
    }

    public String readUnquotedString() { return readWhile(c -> isAllowedInUnquotedString((char) c)); }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (quote != '"' && quote != '\'') throw error("Expected quote to start a string");
        skip();
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') { cursor--; throw error("Invalid escape sequence '" + c + "' in quoted string"); }
                out.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException {
        if (canRead() && (peek() == '"' || peek() == '\'')) return readQuotedString();
        return readUnquotedString();
    }

    private String readNumber(String kind) throws CommandSyntaxException {
        int start = cursor;
        String s = readWhile(c -> c >= '0' && c <= '9' || c == '.' || c == '-');
        if (s.isEmpty()) throw error("Expected " + kind);
        cursor = start;
        return s;
    }

    public int readInt() throws CommandSyntaxException {
        String s = readNumber("integer");
        try { int v = Integer.parseInt(s); cursor += s.length(); return v; }
        catch (NumberFormatException e) { throw error("Invalid integer '" + s + "'"); }
    }

    public long readLong() throws CommandSyntaxException {
        String s = readNumber("long");
        try { long v = Long.parseLong(s); cursor += s.length(); return v; }
        catch (NumberFormatException e) { throw error("Invalid long '" + s + "'"); }
    }

    public double readDouble() throws CommandSyntaxException {
        String s = readNumber("double");
        try { double v = Double.parseDouble(s); cursor += s.length(); return v; }
        catch (NumberFormatException e) { throw error("Invalid double '" + s + "'"); }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        String s = readString();
        if (s.isEmpty()) throw error("Expected bool");
        if (s.equals("true")) return true;
        if (s.equals("false")) return false;
        cursor = start;
        throw error("Invalid bool, expected true or false but found '" + s + "'");
    }
}
