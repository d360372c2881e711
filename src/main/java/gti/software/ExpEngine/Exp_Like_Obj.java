/*
 * Evaluates the LIKE relation between two child expressions, handling only the case where both are
 * strings. LoadChildInfo from the relational base loads the values and the type code, and the
 * pattern test is done by CompareStrings with the SQL_LIKE token. Compose writes the node back
 * with the LIKE keyword.
 */
package gti.software.ExpEngine;

public class Exp_Like_Obj extends Exp_Binary_Relational_Obj
{
  public Exp_Like_Obj(Exp_Obj inLeft, Exp_Obj inRight, int inStart, int inStop)
  {
    super(inLeft, inRight, inStart, inStop);
  }
  
  public Exp_Like_Obj(int inStart, int inStop)
  {
    super(inStart, inStop);
  }

  @Override
  public int GetIntValue()
  {
    if (LoadChildInfo()) 
    {
        switch (m_operationType)
        {
            // Only the string/string code is handled; any numeric pairing falls through to 0
            // rather than being compared.
            case 36:    // string left, string right

               return Exp_Utilities.NormalizeBoolean(
                                 Exp_Utilities.CompareStrings(m_valueStringLeft,
                                                   m_valueStringRight, Exp_Obj.Exp_Token_Type.SQL_LIKE));
        }
    }
    return 0;
  }
  
  @Override
  public Exp_Obj.Exp_Priorities GetPriority()
  {
     return Exp_Obj.Exp_Priorities.EQUAL_NOT_EQUAL_PRIORITY;
  }
  
  @Override
  public String Compose()
  {
      return BinaryCompose("LIKE");
  }
  
  @Override
  public String GetName()
  {
      return "Exp_Like_Obj";
  }
}
