/*
 * Encodes text into the bit-packed form that Decoder decodes, deriving the same canonical codes
 * from the same spec. build packs each code's length and bit-reversed value into one int, and
 * addCode files it in a trie of 768-slot nodes keyed by chars. encode looks up the longest known
 * word at each position, and emit appends its code least significant bit first to the shared
 * buffer. pos and shift track the partially filled byte and are reset per call, which is why the
 * methods are synchronized.
 */
package Network;

public class Encoder
{
	private int pos=0,shift=0,paddingCode,escapeCode;
	private byte buffer[]=new byte[65535];
	private Object root[];
	private long totalBytes=0,totalChars=0;
	
	// Pads the last partially filled byte
	private void flushPending()
	{
		// The padding is the first 8 bits of a code longer than 8 bits, and that prefix never
		// reaches a leaf in the decoder. One emit advances pos by one and leaves shift unchanged,
		// so the loop runs once.
		int lastPos=pos;
		if(shift!=0)
			while(lastPos==pos) emit(paddingCode);
	}

	// The top 8 bits of code hold the bit length, the rest the bits themselves
	private void emit(int code)
	{
		int l=code>>24,c=code-(l<<24);
		if(pos+4>buffer.length) buffer=java.util.Arrays.copyOf(buffer,buffer.length*2);
		// With shift 3 and a 7-bit code, l becomes 2 and the low 5 code bits are added into the
		// pending byte. One more byte is then started for the last 2 bits, and l=-6 turns that
		// into pos-- with shift 2.
		if((shift!=0)&&(l>0))
		{
			l=l+shift-8;
			c=c<<shift;
			buffer[pos++]+=(byte)c;
			c=c>>8;
			shift=0;
		}
		while(l>0)
		{
			buffer[pos++]=(byte)c;
			c=c>>8;
			l=l-8;
		}
		if(l<0)
		{
			pos--;
			shift=8+l;
		}
	}

	private int reverseBits(int c,int count)
	{
		int b=0,a=1,d=1<<(count-1);
		while(count>0)
		{
			if((c&a)!=0) b=b+d;
			a=a<<1;
			d=d>>1;
			count--;
		}
		return b;
	}

	public final synchronized byte[] encode(String s)
	{
		return encode(s,null);
	}
	
	// Greedily emits the code of the longest known word; unknown characters are escaped and written raw
	public final synchronized byte[] encode(String s,byte start[])
	{
		shift=0;
		pos=0;
		int t[],cl,c,l=s.length();
		Object p[];
		totalChars=totalChars+l;
		// t and cl record the last word whose code slot was passed and the index just after it, so
		// a longer path that fails falls back to that match.
		for(int i=0;i<l;)
		{
			t=null;
			cl=i+1;
			p=root;
			while(i<l)
			{
				c=s.charAt(i);
				if(c<256)
				{
					if(p[c+512]!=null)
					{
						t=(int[])p[c+512];
						cl=i+1;
					}
					if(p[c]==null) break;
					p=(Object[])p[c];
				}
				else
				{
					// A wide char takes two steps: its low byte through slots 256-511, then its
					// high byte as an ordinary slot in the child node.
					if(p[256+(c&255)]==null) break;
					p=(Object[])p[256+(c&255)];
					c=((c>>8)&255);
					if(p[c+512]!=null)
					{
						t=(int[])p[c+512];
						cl=i+1;
					}
					if(p[c]==null) break;
					p=(Object[])p[c];
				}
				i++;
			}
			i=cl;
			// With no match, cl is still i+1, so exactly one char is written: the escape code,
			// then 16 raw bits, where 0x10000000 encodes length 16 in the top byte.
			if(t==null)
			{
				emit(escapeCode);
				emit(0x10000000+s.charAt(i-1));
			}
			else emit(t[0]);
		}
		flushPending();
		int pstart=0;
		if(start!=null) pstart=start.length;
		byte b[]=new byte[pos+pstart];
		if(start!=null) System.arraycopy(start,0,b,0,pstart);
		System.arraycopy(buffer,0,b,pstart,pos);
		totalBytes=totalBytes+pos;
		return b;
	}

	private void insert(String word,Object o)
	{
		addCode(root,word,0,o);
	}
	
	// Nodes hold 768 slots: 0-255 children by char or by the high byte of a wide char, 256-511 children by the low byte of a wide char, 512-767 codes
	private void addCode(Object[] t,String s,int step,Object o)
	{
		// step counts half steps: step/2 indexes the char, and an odd value means the low byte of
		// a wide char was already consumed.
		int c=s.charAt(step/2);
		if(c<256)
		{
			if(step/2+1>=s.length())
			{
				// A duplicate word in the spec throws.
				if(t[c+512]!=null) throw new RuntimeException();
				t[c+512]=o;
			}
			else
			{
				Object p[]=(Object[])t[c];
				if(p==null)
				{
					p=new Object[768];
					t[c]=p;
				}
				addCode(p,s,step+2,o);
			}
		}
		else
		{
			if((step&1)==0)
			{
				c=c&255;
				Object p[]=(Object[])t[256+c];
				if(p==null)
				{
					p=new Object[768];
					t[256+c]=p;
				}
				addCode(p,s,step+1,o);
			}
			else
			{
				c=c>>8;
				if((step-1)/2+1>=s.length())
				{
					if(t[512+(c&255)]!=null) throw new RuntimeException();
					t[512+(c&255)]=o;
				}
				else
				{
					Object p[]=(Object[])t[c&255];
					if(p==null)
					{
						p=new Object[768];
						t[c&255]=p;
					}
					addCode(p,s,step+1,o);
				}
			}
		}
	}

	// Each entry of the spec is a header char (length*21+bits, or 0xff followed by two chars) and the word itself
	private void build(Object t[],String spec)
	{
		int bitMask=1,bitCount=-33,bitsRequired,header,wordLength;
		int o[];
		String word;
		
		for(int i=0,l=spec.length();i<l;i=i+wordLength+1)
		{
			o=new int[1];
			header=spec.charAt(i);
			if(header==0xff)
			{
				header=spec.charAt(i+1)*256+spec.charAt(i+2);
				i=i+2;
			}
			wordLength=header/21+1;
			bitsRequired=header%21;
			if((bitMask&1)==0)
			{
				bitMask++;
				while(bitCount<bitsRequired)
				{
					bitCount++;
					bitMask=bitMask<<1;
				}
			}
			else
			{
				while((bitMask&1)==1)
				{
					bitMask=bitMask>>1;
					bitCount--;
				}
				bitMask++;
				while(bitCount<bitsRequired)
				{
					bitCount++;
					bitMask=bitMask<<1;
				}
			}
			// This is the same canonical code as in Decoder, mirrored and tagged with its bit length in
			// the top byte.
			o[0]=reverseBits(bitMask,bitsRequired)+(bitsRequired<<24);
			word=spec.substring(i+1,i+wordLength+1);
			if(paddingCode==0)
				if(bitsRequired>8)
					paddingCode=reverseBits(bitMask>>(bitsRequired-8),8)+0x08000000;
			if((wordLength==3)&&(word.equals("\\\\\\")))
				escapeCode=o[0];
			else
				insert(word,o);
		}
	}



	public Encoder(String spec)
	{
		totalBytes=0;
		totalChars=0;
		root=new Object[768];
		build(root,spec);
	}
}
