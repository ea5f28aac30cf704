package model;

/** A forum of the tree; top-level forums have parentId "-1". */
public class ForumData
{
    public String  id;
    public String  parentId;
    public String  name;
    public String  description;
    public String  logoUrl;
    public boolean subOnly;
    public boolean isNew;
}
