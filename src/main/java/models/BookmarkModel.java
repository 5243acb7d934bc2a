package models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Plain holder for a bookmark row, read and written by the bookmark DAO through these getters and
 * setters.
 */
@Entity(tableName = "bookmark")
public class BookmarkModel {
    private byte[] icon;
    private String title;
    /**
     * Left 0 on new models so that Room generates the key. A set uid makes the REPLACE insert
     * overwrite that row.
     */
    @PrimaryKey(autoGenerate = true)
    private int uid;
    private String url;

    public BookmarkModel() {}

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
