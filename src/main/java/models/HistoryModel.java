package models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "history")
public class HistoryModel {
    /**
     * HistoryUtil.insertHistory fills this with System.currentTimeMillis(), that is, milliseconds
     * since the epoch.
     */
    private long date;
    private byte[] icon;
    private String title;
    /**
     * A uid of 0 marks a row not yet saved, so Room assigns the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int uid;
    private String url;

    public HistoryModel() {}

    public long getDate() {
        return date;
    }

    public byte[] getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getUid() {
        return uid;
    }

    public String getUrl(){
        return url;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setUrl(String url){
        this.url = url;
    }
}
