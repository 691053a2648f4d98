// Stand-in for the business platform: rows were added to an entry.
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
}
