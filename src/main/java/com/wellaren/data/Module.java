/*
 * Data holder for one module row with no logic: package-private fields behind accessors that store
 * and return values as given. Outside the package, some fields go one way only. ModuleId,
 * TabOrder, StatusLabel and IsStickyOnTop can only be read, and SortOrder and IsCheckable can only
 * be written.
 */
package com.wellaren.data;

/**
 * A module of the app (a feed, a group of feeds, a forum, a local media list, a screen...): one row of
 * the Module table.
 */
public class Module {
    /**
     * There is no setter, so the id stays null until code in this package assigns it.
     */
    Long ModuleId;
    String Type;
    String Name;
    String GroupName;
    /**
     * The order fields are primitives, so they default to 0 rather than null, and nothing here
     * keeps two modules from sharing an order value.
     */
    int SortOrder;
    int TabOrder;
    String Guid;
    String Icon;
    String StatusLabel;
    boolean IsAdded;
    boolean IsTab;
    boolean IsStickyOnTop;
    boolean IsCreatedByUser;
    boolean IsExplorable;
    boolean IsCheckable;
    /**
     * Kept as an unparsed string. Nothing here checks that it is valid JSON, so readers must
     * handle null or malformed text.
     */
    String JsonData;
    String Layout;

    public Long getModuleId() { return ModuleId; }

    public String getType() { return Type; }
    public void setType(String type) { Type = type; }

    public String getName() { return Name; }
    public void setName(String name) { Name = name; }

    public String getGroupName() { return GroupName; }
    public void setGroupName(String groupName) { GroupName = groupName; }

    public void setSortOrder(int sortOrder) { SortOrder = sortOrder; }
    public int getTabOrder() { return TabOrder; }

    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }

    public String getIcon() { return Icon; }
    public void setIcon(String icon) { Icon = icon; }

    public String getStatusLabel() { return StatusLabel; }

    public boolean getIsAdded() { return IsAdded; }
    public void setIsAdded(boolean isAdded) { IsAdded = isAdded; }

    public boolean getIsTab() { return IsTab; }
    public void setIsTab(boolean isTab) { IsTab = isTab; }

    public boolean getIsStickyOnTop() { return IsStickyOnTop; }

    public boolean getIsCreatedByUser() { return IsCreatedByUser; }
    public void setIsCreatedByUser(boolean isCreatedByUser) { IsCreatedByUser = isCreatedByUser; }

    public boolean getIsExplorable() { return IsExplorable; }
    public void setIsExplorable(boolean isExplorable) { IsExplorable = isExplorable; }

    public void setIsCheckable(boolean isCheckable) { IsCheckable = isCheckable; }

    public String getJsonData() { return JsonData; }
    public void setJsonData(String jsonData) { JsonData = jsonData; }

    public String getLayout() { return Layout; }
    public void setLayout(String layout) { Layout = layout; }
}
