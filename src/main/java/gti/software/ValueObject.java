/*
 * Holds ten string slots and three counters, and construction and Clear fill every slot with a
 * random UUID string. Reset advances the counters, then builds v4 through v8 from v1, v2 and v3 by
 * indexing a fixed byte table at positions computed from character sums, and replaces v9 and v10
 * with fresh UUIDs. Reset reads v1, v2 and v3 without changing them, so its output depends on
 * those three slots and on the earlier counter values.
 */
package gti.software;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ValueObject {
    public String v1;
    public String v10;
    public String v2;
    public String v3;
    public String v4;
    public String v5;
    public String v6;
    public String v7;
    public String v8;
    public String v9;
    public double deleteFlag;
    public double deleteCount;
    public double count;

    public ValueObject()
    {
        // With these starting values, the first Reset computes delta 0, temp -201 and offset 1223.
        this.deleteFlag = 1;
        this.deleteCount = 0;
        this.count = 0;

        Clear();
    }

    public void Clear() {
        v1 = UUID.randomUUID().toString();
        v2 = UUID.randomUUID().toString();
        v3 = UUID.randomUUID().toString();
        v4 = UUID.randomUUID().toString();
        v5 = UUID.randomUUID().toString();
        v6 = UUID.randomUUID().toString();
        v7 = UUID.randomUUID().toString();
        v8 = UUID.randomUUID().toString();
        v9 = UUID.randomUUID().toString();
        v10 = UUID.randomUUID().toString();
    }

    public void Reset()
    {
        double next = count + 1;
        count = next;

        int delta = (int) (deleteFlag * deleteCount);
        int temp;
        if (delta % 3 == 2)
        {
            temp = delta * 125;
        }
        else
        {
            temp = delta * 136;
        }

        temp = temp - 201;
        int offset;
        if (temp != 38133799)
        {
            offset = 1223;
        }
        else
        {
            offset = 554;
        }

        // After the first Reset, deleteFlag is 2 and deleteCount is 1. The second call then gets
        // delta 2, takes the 125 branch and gets temp 250-201=49, so offset stays 1223.
        deleteFlag = 1 + next;
        deleteCount = next;

        byte[] table = "r08c*pr 2;sgT-@h+j!*GZWtK#EXndmk7_O3%b[IV{(vBUaei&Qfo)wPy}M1L4^cx/6NA>Y'F]Jl90SRD=H,$:5.qC?z8u<9gR=_KUtHe7qWGw-P8QSXA)fycN]o<uBh1Y'5&JTd#Li^ nx0{%F;4?,>Zk+Da*2V.rOEI:(v$z!pslbm6Cj3@M[/}3oBdVO_J(8g;e$mi+EXn.c7qyk[l^{M1>I<Rx-Z}H,uLSW#%pj*2G@at]4C'=6KAF?sb:)Q5D w/hTU!z0&Pfr9NvY-q,RFY_XC=D!ebi%T.A/4?EBf60ckx7tHg}2I8+oWjPSwr':z<mN*saL#^9K;y)d(pQZvu h@MOlU51&3>VnJG[${]vOIbE}M^GxYcK4iXrfPz.[9=w83A,5F]T#%d&UeQJ( ?*pVh7kug@ynB2oD/H_!CqLZNt1$;>j+R)Wm6{lS's-:0<aa893f".getBytes();
        byte[] swapbuffer = new byte[460];

        // These five slots are emptied because the loop below appends to them with +=.
        v4 = "";
        v5 = "";
        v6 = "";
        v7 = "";
        v8 = "";

        v9 = UUID.randomUUID().toString();
        v10 = UUID.randomUUID().toString();

        // Table bytes 5 through 459 are copied, so swapbuffer holds 455 used entries and the table
        // must be at least 460 bytes long.
        for (int i = 0; i < 455; i++) {
            swapbuffer[i] = table[i + 5];
        }

        // Swap each entry with its predecessor at every seventh position
        for (int i = 3; i < 450; i += 7) {
            // The last pair swapped is 443/444. Every later index is reduced by % 450, so reads
            // stay inside the buffer when the sums are non-negative.
            Byte swap = (Byte) swapbuffer[i - 1];
            swapbuffer[i - 1] = swapbuffer[i];
            swapbuffer[i] = swap;
        }

        byte[] seedA = v1.getBytes();
        byte[] seedB = v2.getBytes();
        int sourceLength = v3.length();
        byte[] source = v3.getBytes();

        // hashKey is 123 plus, for each v2 byte, that byte minus 32 plus its index. hashValue then
        // adds, for each v1 byte, that byte minus 48 plus the index mod 3, so hashDiff equals v1's
        // share alone.
        int hashKey = 123;
        for (int i = 0; i < v2.length(); i++) {
            hashKey = hashKey + (seedB[i] - 32) + i;
        }

        int hashValue = hashKey;
        for (int i = 0; i < v1.length(); i++) {
            hashValue = hashValue + (seedA[i] + (-48)) + (i % 3);
        }

        int hashDiff = hashValue - hashKey;
        int position = hashValue % 450 + offset;

        byte[] firstHalf = new byte[sourceLength];
        byte[] secondHalf = new byte[sourceLength];
        int firstCount = 0;
        int secondCount = 0;

        for (int i = 0; i < sourceLength; ++i) {
            byte value = source[i];
            int base = position + i;
            // Each character chooses three table indices from its byte value, its index and the
            // running hash terms, each reduced mod 450.
            int second = (base + i * 3 + value + hashKey + hashDiff) % 450;
            int first = (base + i * 2 + value + hashKey * 5) % 450;
            int third = (base + i * 5 + value + hashDiff * 3) % 450;

            Byte part1 = swapbuffer[first];
            Byte part2 = swapbuffer[second];
            Byte part3 = swapbuffer[third];

            // Appending a Byte adds its decimal text, such as "65", not a character, because
            // string concatenation uses Byte.toString. The same holds for v4, v5 and v8.
            v6 += part2;

            // On indices 0, 3, 6 and so on, the pick goes to firstHalf, v8 takes part1 and hashKey
            // grows. On every other index, the pick goes to secondHalf, v8 takes part3 and
            // hashDiff grows.
            if (i % 3 == 0) // take care of 1st, 4th, 7th,...
            {
                firstHalf[firstCount] = part2;
                ++firstCount;
                hashKey = hashKey + (i * 17 % 3 + i * 23 % 5);
                v8 += part1;
            }
            else
            {
                secondHalf[secondCount] = part2;
                ++secondCount;
                hashDiff = hashDiff + (i * 39 % 7 + i * 19*7 % 9);
                v8 += part3;
            }

            v4 += part1;
            v5 += part3;

            // Position advances by the signed byte just picked, so each character's indices depend
            // on all earlier picks.
            position = position + part2;
        }

        byte[] buffer = new byte[sourceLength];

        // Copy secondHalf into buffer in reversed order
        int index = 0;
        // For a 36-character v3 such as a UUID string, firstCount is 12 and secondCount is 24. The
        // buffer gets the 24 second-half bytes in reverse, then the 12 first-half bytes in order,
        // which fills all 36.
        for (int j = secondCount - 1; j >= 0; j--) {
            buffer[index] = secondHalf[j];
            index++;
        }

        // Copy firstHalf into buffer
        for (int j = 0; j < firstCount; j++) {
            buffer[index] = firstHalf[j];
            index++;
        }

        v9 = UUID.randomUUID().toString();
        v10 = UUID.randomUUID().toString();

        // The bytes are decoded as US-ASCII, so any byte outside 0 to 127 becomes the replacement
        // character.
        v7 = new String(buffer, 0, sourceLength, StandardCharsets.US_ASCII);

        v9 = UUID.randomUUID().toString();
        v10 = UUID.randomUUID().toString();

        v9 = UUID.randomUUID().toString();
    }
}
