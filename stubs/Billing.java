/**
 * Stand-in for the operator's billing service (the in-game purchase), which can't be had here.
 * It answers unpaid. Only a test's own call to setPaid may make it answer paid.
 */
public class Billing
{

    private static boolean paid;

    static void setPaid(boolean flag)
    {
        paid = flag;
    }

    static boolean buy(String item)
    {
        System.out.println((new StringBuffer()).append("billing ").append(item).append(paid ? ": paid" : ": not paid").toString());
        return paid;
    }
}
