/*
 * Implements the IN test: returns 1 when the left expression's value equals some element of the
 * right-hand Exp_List_Obj, else 0. The left operand's data type decides how each list element is
 * read and compared, and the first match ends the scan. The result is always declared INT_TYPE,
 * and Compose writes both sides around the IN keyword.
 */
package gti.software.ExpEngine;

import java.util.ArrayList;

public class Exp_In_Obj extends Exp_Binary_Relational_Obj
{
  public Exp_In_Obj(Exp_Obj inLeft, Exp_List_Obj inRight, int inStart, int inStop)
  {
    super(inLeft, inRight, inStart, inStop);
  }
  
  public Exp_In_Obj(int inStart, int inStop)
  {
    super(inStart, inStop);
  }

  @Override
  public int GetIntValue()
  {
     // The right child must be an Exp_List_Obj; the cast reads its element list directly, and any
     // other node type throws ClassCastException.
     ArrayList<Exp_Obj> tempArrayRight = ((Exp_List_Obj) right).m_expList;

     // Data type codes: 1 int, 2 double, 3 string.
     switch (left.GetDataType().value)
     {
        // Elements are read in the left operand's type, so an int 3 matches a double literal 3.7
        // because that element's GetIntValue truncates to 3.
        case 1:
           m_valueIntLeft = left.GetIntValue();
           for (int tempCount = 0; tempCount < tempArrayRight.size(); tempCount++)
              if (m_valueIntLeft == tempArrayRight.get(tempCount).GetIntValue())
                 return 1;                                     // True.
           break;

        case 2:
           m_valueDoubleLeft = left.GetDoubleValue();
           for (int tempCount = 0; tempCount < tempArrayRight.size(); tempCount++)
              if (m_valueDoubleLeft == tempArrayRight.get(tempCount).GetDoubleValue())
                 return 1;                                     // True.
           break;

        case 3:
           // String matching uses equals, so it is exact and case-sensitive.
           m_valueStringLeft = left.GetStringValue();
           for (int tempCount = 0; tempCount < tempArrayRight.size(); tempCount++)
              if (m_valueStringLeft.equals(tempArrayRight.get(tempCount).GetStringValue()))
                 return 1;                                    // True.
           break;
     }
     // Returned when no element matches, when the list is empty, or when the left type code is not
     // 1, 2 or 3.
     return 0;                                               // False.
  }
  
  public Exp_Obj.Exp_Priorities GetPriotity()
  {
      return Exp_Obj.Exp_Priorities.EQUAL_NOT_EQUAL_PRIORITY;
  }
  
  @Override
  public Exp_Data_Type GetDataType()
  {
    return Exp_Data_Type.INT_TYPE;
  }

  @Override
  public String Compose()
  {
    return left.Compose() + " IN " + right.Compose();
  }

  @Override
  public String GetName()
  {
      return "Exp_In_Obj (IN)";
  }
}
