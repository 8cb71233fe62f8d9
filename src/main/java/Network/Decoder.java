package Network;

public class Decoder
{
	private int byteIndex=0,bitIndex=0;
	private boolean atEnd;
	private byte input[];
	private Object escape,tree[];
	private long totalBytes=0,totalChars=0;
	
	// Reads the next bit of the input, least significant bit of each byte first
	private int readBit()
	{
		int b=0;
		if((input[byteIndex]&1<<bitIndex)!=0) b=1;
		if(++bitIndex>7)
		{
			bitIndex=0;
			byteIndex++;
			// Decoding stops only at a byte boundary, so any padding bits in the last byte must
			// never complete a code.
			atEnd=(byteIndex==input.length);
		}
		return b;
	}
	
	/**
	 * Mirrors the low count bits of c; for example, c=0b110 with count 3 gives 0b011. Codes are
	 * stored mirrored because readBit delivers the first code bit from the lowest bit.
	 */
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

	// Walks the code tree bit by bit; the escape leaf is followed by a raw 16 bit character
	public final synchronized String decode(byte data[])
	{
		if(data==null) return null;
		StringBuffer sb=new StringBuffer((data.length*100)/60);
		input=data;
		bitIndex=0;
		byteIndex=0;
		atEnd=(data.length==0);
		Object t[]=tree;
		while(!atEnd)
		{
			t=(Object[])t[readBit()];
			// A node whose first slot is null is a leaf, and its second slot holds the word.
			if(t[0]==null)
			{
				// An identity compare is enough here, because the leaf stores the very String
				// object that build kept in escape.
				if(t[1]==escape)
				{
					int c=0;
					for(int i=0;i<16;i++)
						if(readBit()!=0) c=c+(1<<i);
					sb.append((char)c);
				}
				else sb.append((String)t[1]);
				t=tree;
			}
		}
		String s=sb.toString();
		totalChars=totalChars+s.length();
		totalBytes=totalBytes+data.length;
		return s;
	}

	/**
	 * Follows the code's low bit first and splits a leaf-shaped node into two children on the way
	 * down. Returns false if the path runs into a word that is already placed.
	 */
	private boolean insert(Object t[],String word,int code,int depth)
	{
		if(depth==0)
		{
			t[1]=word;
			return (t[0]==null);
		}
		if(t[0]==null)
		{
			if(t[1]!=null) return false;
			t[0]=new Object[2];
			t[1]=new Object[2];
		}
		return insert((Object[])t[code&1],word,code>>1,depth-1);
	}

	// Each entry of the spec is a header char (length*21+bits, or 0xff followed by two chars) and the word itself
	private void build(Object t[],String spec)
	{
		// Starting bitCount at -33 shifts the single bit out of the int on the first entry, so the
		// first code is 0.
		int bitMask=1,bitCount=-33,code,bitsRequired,header,wordLength;
		String word;
		
		for(int i=0,l=spec.length();i<l;i=i+wordLength+1)
		{
			header=spec.charAt(i);
			if(header==0xff)
			{
				header=spec.charAt(i+1)*256+spec.charAt(i+2);
				i=i+2;
			}
			// For example, header 44 gives a three-char word with a 2-bit code.
			wordLength=header/21+1;
			bitsRequired=header%21;
			// The next code is the previous code plus one, shifted left to the new length; the
			// else branch strips trailing ones first to carry. With lengths 2, 2, 3 the codes come
			// out as 00, 01, 100.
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
			code=reverseBits(bitMask,bitsRequired);
			word=spec.substring(i+1,i+wordLength+1);
			// The escape word is three backslashes.
			if((wordLength==3)&&(word.equals("\\\\\\"))) escape=word;
			insert(t,word,code,bitsRequired);
		}
	}

	public Decoder(String spec)
	{
		totalBytes=0;
		totalChars=0;
		tree=new Object[2];
		build(tree,spec);
	}



}
