package main;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One entry of the high score list: a name, the level reached and the score.
 */
public final class RecordItem
{
    private String name;
    private int level;
    private int score;

    public RecordItem()
    {
        this("", 0, 0);
    }

    public RecordItem(String name, int level, int score)
    {
        this.name = name;
        this.level = level;
        this.score = score;
    }

    public final String getName()
    {
        return name;
    }

    public final int getLevel()
    {
        return level;
    }

    public final int getScore()
    {
        return score;
    }

    /**
     * A blank item, with an empty name and zeros, to read into.
     */
    public final RecordItem newInstance()
    {
        return new RecordItem();
    }

    public final void write(DataOutputStream out)
    {
        try
        {
            // The order, name then level then score, must match read. A failed write is dropped
            // here.
            out.writeUTF(name);
            out.writeInt(level);
            out.writeInt(score);
        }
        catch (IOException e)
        {
        }
    }

    /**
     * A short or broken record throws, and no field after the failing one is read.
     */
    public final void read(DataInputStream in) throws IOException
    {
        name = in.readUTF();
        level = in.readInt();
        score = in.readInt();
    }

    /**
     *  The list is best first, so a new item goes before the first entry whose score it reaches.
     */
    public final boolean reaches(RecordItem other)
    {
        // The >= puts a new item ahead of an entry with an equal score.
        return score >= other.score;
    }
}
