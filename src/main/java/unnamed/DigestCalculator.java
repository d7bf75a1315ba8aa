/*
 * Adapts java.security.MessageDigest to the Md5Digest type: the constructor looks up the algorithm
 * by name, and every update, digest, reset and toString call forwards to that one instance.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestCalculator extends Md5Digest{

	public DigestCalculator(String mode){ 
	super(mode);
		try{
		digest= MessageDigest.getInstance(mode);
		} catch (NoSuchAlgorithmException e)
		{
			// An unknown algorithm name surfaces as an unchecked IllegalArgumentException carrying
			// the name instead of the checked exception.
			throw new IllegalArgumentException("NoSuchAlgorithm:"+mode);
		}
	}
	MessageDigest digest;
	
@Override
public void update(byte in)
{
	digest.update(in);
}
@Override
public void update(byte[] in,int off,int len)
{
	digest.update(in,off,len);
}
@Override
public byte[] digest()
{
	return digest.digest();
}
@Override
public byte[] digest(byte[] in)
{
	return digest.digest(in);
}
@Override
public void reset()
{
	digest.reset();
}

@Override
public String toString()
{
	return digest.toString();
}
}
