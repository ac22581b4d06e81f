/*
 * Reads a semicolon-separated text file one line at a time. The constructor takes the first line
 * as the header in fields, and each readLine call replaces row with the next line's cells after
 * expanding escapes. get reads a cell from the current row, so it needs a prior readLine that
 * returned true. At end of input the reader closes itself, and readLine then keeps returning
 * false.
 */
package com.valrovan.bcfg3;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;

class CsvTable implements Closeable
{
    BufferedReader in;
    String[] fields;
    String[] row;

    /**
     * Returns null at end of input and closes the reader at that point. String.split drops
     * trailing empty cells, so "a;b;;" yields just two cells.
     */
    private String[] getRawLine() throws IOException
    {
        String line = in.readLine();
        if (line == null)
        {
            close ();
            return null;
        }
        return line.split(";");
    }

    CsvTable( String fileName ) throws IOException
    {
        in = new BufferedReader( new FileReader(fileName) );
        // Header cells are kept raw without decodeEsc, and fields is null if the file is empty.
        fields = getRawLine();
    }

    boolean readLine() throws IOException
    {
        // in is null once close has run, either at end of input or by an explicit call.
        if (in == null)
            return false;
        row = getRawLine();
        if (row == null)
            return false;
        for ( int i=0; i<row.length; i++ )
        {
            row[i] = decodeEsc(row[i]);
        }
        return true;
    }

    // '^' stands for a newline; backslash escapes \n, \r, \t and \xHH are expanded
    private String decodeEsc ( String s )
    {
        StringBuilder res = new StringBuilder();
        int i = 0;
        while (i < s.length())
        {
            char ch = s.charAt( i );
            if ( ch == '^' )
            {
                res.append('\n');
            }
            else if ( ch == '\\' )
            {
                // A backslash at the very end of the cell is dropped with nothing appended.
                i++;
                if (i >= s.length())
                    break;
                char nch = s.charAt( i );
                if ( nch == 'n' )
                {
                    res.append('\n');
                }
                else if ( nch == 'r' )
                {
                    res.append('\r');
                }
                else if ( nch == 't' )
                {
                    res.append('\t');
                }
                else if ( nch == 'x' )
                {
                    i++;
                    if (i >= s.length())
                        break;
                    int n1 = fromHex( s.charAt(i) );
                    i++;
                    if (i >= s.length())
                        break;
                    int n2 = fromHex( s.charAt(i) );
                    // Example: "\x41" gives n1=4 and n2=1, so (4<<4)|1 = 0x41, which is 'A'.
                    res.append( (char) ((n1<<4)|n2) );
                }
                else
                res.append(nch);
            }
            else
                res.append(ch);
            // Steps past the last character each branch consumed.
            i++;
        }
        return res.toString();
    }

    /**
     * Maps a hex digit to 0-15, for example 'c' gives 12.
     */
    private static int fromHex( char ch )
    {
        if (ch>='0' && ch<='9')
            return ch-'0';
        else if (ch>='a' && ch<='f')
            return ch-'a'+10;
        else if (ch>='A' && ch<='F')
            return ch-'A'+10;
        else
            return 2;
    }

    String get ( int index )
    {
        // An index past the last cell, such as a trailing empty cell removed by split, gives "".
        if (index >= row.length)
            return "";
        return row[index];
    }

    @Override
    public void close() throws IOException
    {
        // Nulling in lets repeated close calls do nothing and makes readLine stop.
        if (in != null)
        {
            in.close();
            in = null;
        }
    }
}
