package models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "restriction")
public class RestrictionModel {
    /**
     * A Boolean rather than boolean, so an unset flag survives a round trip as NULL. It is stored
     * as 1 or 0 otherwise.
     */
    private Boolean block;
    private String category;
    private String redirect;
    @PrimaryKey(autoGenerate = true)
    private int uid;
    private String url;

    public RestrictionModel() {}

    public Boolean getBlock() {
        return block;
    }

    public String getCategory() {
        return category;
    }

    public String getRedirect() {
        return redirect;
    }

    public int getUid() {
        return uid;
    }

    public String getUrl() {
        return url;
    }

    public void setBlock(Boolean block) {
        this.block = block;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
