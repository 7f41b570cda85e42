// Stand-in for the script engine that runs script commands on one storage array. It knows two
// statements, each ended by ';':
//   show storageArray;                     -> the array's profile
//   set storageArray userLabel="NAME";     -> renames the array on the device (NAME: 1 to 30
//                                             letters, digits, '_', '-' and '#')
// Any other statement gives "Syntax error: <statement>"; an array that does not answer gives
// "Error: <reason>".
package zaltevo.devices;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The script engine of one storage array.
 */
public class ScriptEngine
{
    private static final Pattern SET_LABEL = Pattern.compile("set storageArray userLabel=\"([A-Za-z0-9_#-]{1,30})\"");

    private String m_ArrayId;

    public ScriptEngine(String arrayId)
    {
        m_ArrayId = arrayId;
    }

    /** @return the output of the script's statements, one or more lines each */
    public String execute(String script)
    {
        StringBuffer output = new StringBuffer();
        String[] statements = script.split(";");
        for (int i = 0; i < statements.length; i++)
        {
            String statement = statements[i].trim().replaceAll("\\s+", " ");
            if (statement.length() == 0)
                continue;
            Matcher setLabel = SET_LABEL.matcher(statement);
            try
            {
                if (statement.equals("show storageArray"))
                {
                    output.append(StorageNetwork.getProfile(m_ArrayId));
                }
                else if (setLabel.matches())
                {
                    StorageNetwork.setLabel(m_ArrayId, setLabel.group(1));
                    output.append("Storage array user label set to " + setLabel.group(1) + "\n");
                }
                else
                {
                    output.append("Syntax error: " + statement + "\n");
                }
            }
            catch (IOException e)
            {
                output.append("Error: " + e.getMessage() + "\n");
            }
        }
        return output.toString();
    }
}
