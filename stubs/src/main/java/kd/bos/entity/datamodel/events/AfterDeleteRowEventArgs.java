// Stand-in for the business platform: rows were deleted from an entry.
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
}
