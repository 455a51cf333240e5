import java.io.DataInputStream;

public class Stage
{

    // Dialog 2s opens stage s and 2s + 1 is said when its boss appears.
    static String dialogs[];

    static void load()
    {
        try
        {
            DataInputStream in = new DataInputStream(Stage.class.getResourceAsStream("/res/data/dialog"));
            // The count comes first, then one readUTF string each.
            dialogs = new String[in.readInt()];
            for(int i = 0; i < dialogs.length; i++)
                dialogs[i] = in.readUTF();

            in.close();
        }
        catch(Exception exception)
        {
            // Read errors are only printed. dialogs is then null, or null from the failing entry
            // on.
            System.out.println((new StringBuffer()).append("load dialog = ").append(exception).toString());
        }
    }
}
