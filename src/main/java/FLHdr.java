/**
 * Header of every flash command; sendObject writes these eight ints in declaration order as
 * big-endian words, so field order is the wire format.
 */
class FLHdr
{
	int pkt;		/* must be PKT_KFLASH */
	int size;
	int id;
	int reserved;
	int proc;       /* procedure (actually the command) */
	int address;	/* start address (when writing)    */
	int len;		/* length of this part */
	int checksum;
}
