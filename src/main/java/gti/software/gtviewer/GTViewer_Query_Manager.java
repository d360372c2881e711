/*
 * Keeps the loaded queries in the order they are added. It accepts only non-null queries with a
 * nonzero Status and stamps each with its group name. Lookups are by case-insensitive name or by
 * list position.
 */
package gti.software.gtviewer;

import java.util.ArrayList;
import java.util.List;

public class GTViewer_Query_Manager
{
    public List<GTViewer_Query> QueryList = new ArrayList<>();

    public void AddQuery(GTViewer_Query findQuery, String groupName)
    {
        if (findQuery != null)
        {
            // LoadFromFile returns 0 for an invalid file or an unsupported query type, so such
            // queries are silently dropped.
            if (findQuery.Status != 0)
            {
                findQuery.Group = groupName;
                QueryList.add(findQuery);
            }
        }
    }

    public GTViewer_Query GetQueryByName(String queryName)
    {
        for (GTViewer_Query query : QueryList)
        {
            // When names repeat, the first added wins; null is returned if none match.
            if (query.Name.compareToIgnoreCase(queryName) == 0)
            {
                return query;
            }
        }
        return null;
    }

    public GTViewer_Query GetQueryByPos(int pos)
    {
        if (pos >= 0 && pos < QueryList.size())
        {
            return QueryList.get(pos);
        }
        return null;
    }
}
