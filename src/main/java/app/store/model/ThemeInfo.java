/*
 * Plain data holder for one theme entry, with text fields, boxed numbers and a Boolean that can be
 * null, two string lists, and per-star rating counts in ranking. It has no methods, so callers set
 * and read the public fields directly.
 */
package app.store.model;

import java.util.ArrayList;
import java.util.List;

public class ThemeInfo
  {
    public String author_id;

    public String category;

    public String create_tool;

    public String description;

    public Integer downloads;

    public Boolean isfinished;

    public String iwp_app_package_name;

    public String iwp_model_json;

    public String iwp_pkg_cdn_url;

    public String iwp_pkg_s3_url;

    /**
     * Both lists start empty rather than null, so a new instance can be appended to at once.
     */
    public List<String> keywords = new ArrayList<String>();

    public List<String> iwp_preview_image = new ArrayList<String>();

    public String iwp_type;

    public String iwp_version;

    public Integer maincolor;

    public String materials;

    public Integer newtheme_expireday;

    public String premiummeter;

    public String preview;

    public Integer price;

    public RatingCounts ranking;

    public String resolution;

    public String status;

    public String themetype;

    public String title;

  }
