/*
 * Keeps symbol groups in a map keyed by group id and answers lookups by id or by group name,
 * handing back each group's own symbolList field.
 */
package gti.software.gtviewer;

import java.util.HashMap;
import java.util.List;

public class GTViewer_Symbol_Manager {
    //the symbol groups, indexed by group id
    public HashMap<Long, GTViewer_Symbol_Group> symbolGroups;

    public GTViewer_Symbol_Manager() {
        symbolGroups = new HashMap<Long, GTViewer_Symbol_Group>();
    }

    /**
     * Adding under an id that already has a group replaces that group.
     */
    public void AddGroup(String name, long groupId) {
        GTViewer_Symbol_Group group = new GTViewer_Symbol_Group(name);
        symbolGroups.put(groupId, group);
    }

    public GTViewer_Symbol_Group GroupForId(long groupId) {
        return this.symbolGroups.get(groupId);
    }

    /**
     * An id with no group makes get return null, so reading symbolList throws
     * NullPointerException.
     */
    public List<GTViewer_Symbol> GetSymbolListForGroup(long groupId) {
        GTViewer_Symbol_Group group = this.symbolGroups.get(groupId);
        return group.symbolList;
    }

    public List<GTViewer_Symbol> GetSymbolListForGroupName(String groupName) {
        for (long groupId: this.symbolGroups.keySet()) {
            GTViewer_Symbol_Group group = this.symbolGroups.get(groupId);
            if (group.name.equals(groupName)) {
                return group.symbolList;
            }
        }
        return null;
    }
}
