/*
 * Checked exception that carries an optional code, its creation time and an optional list of
 * string parameters. toString() joins the getPrefix() text, the message with {n} placeholders
 * replaced from the parameter list, and the cause on its own line. getClassName, getMethodName,
 * getFileName and getLine all read the top frame of the stack trace recorded when the exception
 * was created.
 */
package com.ellaria.pdi.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/***
 * Base class for PDI exceptions.
 * Multiple parameters are supported with identifiers in string, like {0}, {1}
 */
public class PDIException extends Exception implements Serializable
{
    static final long serialVersionUID = 1;

    /**
     * Stays the empty string unless a constructor that takes a code is used.
     */
    private String		m_exceptionCode = "";
    /**
     * Set by the field initializer, so every constructor records the moment of creation.
     */
    private Date        m_date = new Date();
    /**
     * Null unless the four-argument constructor is used, in which case toString(String) leaves
     * every placeholder as literal text.
     */
    private ArrayList<String>  m_parameters = null;

    /**
     * Constructor<br/>
     * Operations:<br/>
     * set exception date and time<br/>
     */
    public PDIException()
    {
        super();
    }

    public PDIException(String a_msg)
    {
        super(a_msg);
    }

    /**
     * Constructor<br/>
     * Operations:<br/>
     * set date<br/>
     * set exception code as supplied<br/>
     *
     * @param a_exceptionCode
     *  exception code
     * @param a_msg
     *  detail message
     */
    public PDIException(String a_exceptionCode, String a_msg)
    {
        super( a_msg );
        m_exceptionCode = a_exceptionCode;
    }

    public PDIException(String a_exceptionCode, String a_msg, ArrayList<String> a_parameters, Exception a_cause)
    {
        super(a_msg, a_cause);
        m_exceptionCode = a_exceptionCode;
        // Keeps the caller's list reference, so later changes to that list show up in toString().
        m_parameters = a_parameters;
    }


    /**
     * Get the exception code.
     *
     * Operations:<br/>
     * return exception code<br/>
     *
     * @return
     *  exception code
     */
    public String   getExceptionCode()
    {
        return m_exceptionCode;
    }

    public String getClassName()
    {
        // Index 0 is the topmost frame, the code that created this exception.
        return getStackTrace()[0].getClassName();
    }

    public String getMethodName()
    {
        return getStackTrace()[0].getMethodName();
    }

    public String getFileName()
    {
        return getStackTrace()[0].getFileName();
    }

    public int getLine()
    {
        return getStackTrace()[0].getLineNumber();
    }

    /**
     * Get the exception date.
     *
     * Operations:<br/>
     * return date<br/>
     *
     * @return
     *  exception date
     */
    public Date     getDate()
    {
        return m_date;
    }

    @Override
    public String toString()
    {
        // getPrefix() is empty here and is the hook subclasses override to put text in front.
        String ret = getPrefix();
        ret += toString(getMessage());
        if (getCause() != null)
            ret += "\n --> " + getCause().toString();
        return ret;
    }

    /***
     * Replace the parameters placeholder like {1} with parameters provided in constructor,
     * skipping identifiers if params not given.
     * @param a_format
     * @return
     */
    public String toString(String a_format)
    {
        // Scans left to right and copies text between placeholders. With "Key {0} in {x} missing
        // {5}" and parameters ["A"], the result is "Key A in {x} missing {5}": {x} is not a number
        // and 5 is beyond the list, so both stay literal.
        String ret = "";
        if (a_format == null)
            return ret;
        int k = 0;
        String s;
        while (k < a_format.length())
        {
            int n = a_format.indexOf('{', k);
            if (n < 0)
            {
                ret += a_format.substring(k);
                break;
            }
            int m = a_format.indexOf('}', n);
            // A '{' with no later '}' ends the scan, and the rest is copied unchanged.
            if (m < 0)
            {
                ret += a_format.substring(k);
                break;
            }
            // "{}" gives an empty string, which fails parsing and is copied literally. "{{0}"
            // gives "{0", which also fails.
            s = a_format.substring(n+1, m);
            int indx = 0;
            try
            {
                indx = Integer.parseInt(s);
            }
            catch (NumberFormatException e)
            {
                // Copies from k through the closing brace, which includes any text before the '{'.
                ret += a_format.substring(k, m+1);
                k = m+1;
                continue;
            }
            if (m_parameters == null || m_parameters.size() <= indx)
            {
                ret += a_format.substring(k, m + 1);
                k = m + 1;
                continue;
            }
            // Plain text before the placeholder is copied, and then the parameter takes the place
            // of "{n}".
            ret += a_format.substring(k, n);
            ret += m_parameters.get(indx);
            k = m+1;
        }
        return ret;
    }

    protected String getPrefix()
    {
        // Overridable prefix for toString(); returns nothing here.
        return "";
    }
}
