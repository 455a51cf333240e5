import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The saves, in the phone's record stores: "score" holds the high scores and "game" the progress.
 */
public class InputHandler
{

    public InputHandler(GameCanvas gamecanvas)
    {
    }

    public void keyPressed(int i)
    {
    }

    public void paint(Graphics g)
    {
    }

    private static DataInputStream read(String name)
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(name, true);
            byte abyte0[] = recordstore.getNumRecords() > 0 ? recordstore.getRecord(1) : null;
            recordstore.closeRecordStore();
            if(abyte0 != null)
                return new DataInputStream(new ByteArrayInputStream(abyte0));
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("read ").append(name).append(" = ").append(exception).toString());
        }
        return null;
    }

    private static void write(String name, ByteArrayOutputStream bytes)
    {
        try
        {
            byte abyte0[] = bytes.toByteArray();
            RecordStore recordstore = RecordStore.openRecordStore(name, true);
            if(recordstore.getNumRecords() > 0)
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            else
                recordstore.addRecord(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("write ").append(name).append(" = ").append(exception).toString());
        }
    }

    static void load()
    {
        DataInputStream datainputstream = read("score");
        if(datainputstream == null)
            return;
        try
        {
            GameCanvas.scoreCount = datainputstream.readInt();
            GameCanvas.scoreNames = new String[datainputstream.readInt()];
            for(int i = 0; i < GameCanvas.scoreNames.length; i++)
                GameCanvas.scoreNames[i] = datainputstream.readUTF();

            for(int j = 0; j < GameCanvas.scoreValues.length; j++)
                GameCanvas.scoreValues[j] = datainputstream.readInt();

        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("load score = ").append(exception).toString());
        }
    }

    static void saveScores()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytes);
            dataoutputstream.writeInt(GameCanvas.scoreCount);
            dataoutputstream.writeInt(GameCanvas.scoreNames.length);
            for(int i = 0; i < GameCanvas.scoreNames.length; i++)
                dataoutputstream.writeUTF(GameCanvas.scoreNames[i]);

            for(int j = 0; j < GameCanvas.scoreValues.length; j++)
                dataoutputstream.writeInt(GameCanvas.scoreValues[j]);

            write("score", bytes);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("save score = ").append(exception).toString());
        }
    }

    static void saveGame()
    {
        try
        {
            PlayerStats playerstats = GameCanvas.playerStats;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytes);
            int values[] = {
                GameCanvas.stageIndex, GameCanvas.remainLives, GameCanvas.characterIndex, playerstats.level, playerstats.experience, playerstats.getHp(), playerstats.getRage(), playerstats.getAttack(), playerstats.getDefense(), playerstats.getMoney(), 
                playerstats.score
            };
            for(int i = 0; i < values.length; i++)
                dataoutputstream.writeInt(values[i]);

            write("game", bytes);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("save game = ").append(exception).toString());
        }
    }

    /**
     * Answers false when nothing was saved.
     */
    static boolean loadGame()
    {
        DataInputStream datainputstream = read("game");
        if(datainputstream == null)
            return false;
        try
        {
            PlayerStats playerstats = GameCanvas.playerStats;
            GameCanvas.stageIndex = datainputstream.readInt();
            GameCanvas.remainLives = datainputstream.readInt();
            GameCanvas.characterIndex = datainputstream.readInt();
            PlayerStats.selectRole(GameCanvas.characterIndex);
            playerstats.level = datainputstream.readInt();
            playerstats.experience = datainputstream.readInt();
            playerstats.setHp(datainputstream.readInt());
            playerstats.setRage(datainputstream.readInt());
            playerstats.setAttack(datainputstream.readInt());
            playerstats.setDefense(datainputstream.readInt());
            playerstats.setMoney(datainputstream.readInt());
            playerstats.score = datainputstream.readInt();
            return true;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("load game = ").append(exception).toString());
        }
        return false;
    }
}
