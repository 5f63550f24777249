package app.core.model;

import java.util.List;

/** The Module.JsonData of a feed group: {"moduleIds":[...]}, the ids of its feed modules. */
public class FeedGroupData {
    /**
     * The field name must match the "moduleIds" key of the group's JsonData.
     */
    public List<Long> moduleIds;
}
