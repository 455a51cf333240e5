/*
 * Progress and high scores are saved to MIDP record stores. Each store keeps one record, record 1,
 * holding fields written with DataOutputStream. read and write wrap the store calls. The score and
 * game methods fill or copy GameCanvas and hero fields in one fixed order. Every failure is
 * printed and swallowed, so callers see only a missing or partial load.
 */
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

    public InputHandler(GameCanvas canvas)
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
            // The true flag creates a missing store, so a first run finds zero records instead of
            // an exception.
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte data[] = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            // The bytes are already copied out, so the store is closed before any parsing.
            store.closeRecordStore();
            if(data != null)
                return new DataInputStream(new ByteArrayInputStream(data));
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("read ").append(name).append(" = ").append(exception).toString());
        }
        // null means no record or any failure, and callers take it as nothing saved.
        return null;
    }

    private static void write(String name, ByteArrayOutputStream bytes)
    {
        try
        {
            byte data[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Overwriting record 1 keeps the store at one record, and the first save adds it.
            if(store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("write ").append(name).append(" = ").append(exception).toString());
        }
    }

    static void load()
    {
        DataInputStream in = read("score");
        if(in == null)
            return;
        try
        {
            // The layout is the count, the number of names, each name as UTF, then one int per
            // scoreValues slot. That slot count is not stored, so the array must keep the length
            // it had when saved.
            GameCanvas.scoreCount = in.readInt();
            GameCanvas.scoreNames = new String[in.readInt()];
            for(int i = 0; i < GameCanvas.scoreNames.length; i++)
                GameCanvas.scoreNames[i] = in.readUTF();

            for(int j = 0; j < GameCanvas.scoreValues.length; j++)
                GameCanvas.scoreValues[j] = in.readInt();

        }
        catch(Exception exception)
        {
            // A short or damaged record stops here, and the fields read before it keep their new
            // values.
            System.out.println((new StringBuffer()).append("load score = ").append(exception).toString());
        }
    }

    static void saveScores()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Fields go out in the order load reads them back.
            out.writeInt(GameCanvas.scoreCount);
            out.writeInt(GameCanvas.scoreNames.length);
            for(int i = 0; i < GameCanvas.scoreNames.length; i++)
                out.writeUTF(GameCanvas.scoreNames[i]);

            for(int j = 0; j < GameCanvas.scoreValues.length; j++)
                out.writeInt(GameCanvas.scoreValues[j]);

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
            PlayerStats hero = GameCanvas.playerStats;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Eleven ints are written, and loadGame reads them in this order. Reordering them
            // makes older saves load into the wrong fields.
            int values[] = {
                GameCanvas.stageIndex, GameCanvas.remainLives, GameCanvas.characterIndex, hero.level, hero.experience, hero.getHp(), hero.getRage(), hero.getAttack(), hero.getDefense(), hero.getMoney(), 
                hero.score
            };
            for(int i = 0; i < values.length; i++)
                out.writeInt(values[i]);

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
        DataInputStream in = read("game");
        if(in == null)
            return false;
        try
        {
            PlayerStats hero = GameCanvas.playerStats;
            GameCanvas.stageIndex = in.readInt();
            GameCanvas.remainLives = in.readInt();
            GameCanvas.characterIndex = in.readInt();
            // selectRole runs before the saved level and stats are set, so the saved values are
            // the ones that remain.
            PlayerStats.selectRole(GameCanvas.characterIndex);
            hero.level = in.readInt();
            hero.experience = in.readInt();
            hero.setHp(in.readInt());
            hero.setRage(in.readInt());
            hero.setAttack(in.readInt());
            hero.setDefense(in.readInt());
            hero.setMoney(in.readInt());
            hero.score = in.readInt();
            // true only after all eleven fields are read.
            return true;
        }
        catch(Exception exception)
        {
            // A truncated record gives false, but the fields read so far stay changed.
            System.out.println((new StringBuffer()).append("load game = ").append(exception).toString());
        }
        return false;
    }
}
