/*
 * Holds one menu entry that Gson reads from the configuration's MenuItems array, each field filled
 * from the key named in its SerializedName.
 */
package com.sydavia.zedexnewsihjjg;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MMAMenuItem implements Serializable {

    private static final long serialVersionUID = -4566236340377475812L;
    @Expose
    @SerializedName("order")
    public int order;
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("menuId")
    public String menuId;
    /**
     * Stays null when the key is absent; Config then replaces it with a goTo script call.
     */
    @Expose
    @SerializedName("url")
    public String url;
    @Expose
    @SerializedName("moduleId")
    public String moduleId;
    @Expose
    @SerializedName("externalLink")
    public boolean externalLink;
    @Expose
    @SerializedName("hide")
    public boolean hide;
    @Expose
    @SerializedName("iconId")
    public String iconId;
    /**
     * Read from the capitalized key OriginalUrl, unlike the other keys.
     */
    @Expose
    @SerializedName("OriginalUrl")
    public String originalUrl;
}
