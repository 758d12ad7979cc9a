package www.manzuo.com.mine.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 
 * Title: DES对密匙进行加密、解密工具类
 */
public class DESCipher
{
  /** 算法名 */
  private static final String Algorithm = "DES/CBC/PKCS5Padding";

  /**
   * The instance for singleton pattern.
   */
  private static DESCipher instance = null;

  /**
   * 密匙工厂
   */
  private static SecretKeyFactory keyFactory = null;

  /**
   * CBC算法的初始向量
   */
  private static final byte[] ivBytes = { 
	  	(byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78, 
		(byte) 0x90, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF
  };

  /**
   * 单例
   * 
   * @return DESCipher
   */
  public static synchronized DESCipher Instance()
  {
    if (instance == null)
    {
      instance = new DESCipher();

      try
      {
        keyFactory = SecretKeyFactory.getInstance("DES");
      } catch (Exception e)
      {
      }
    }

    return instance;
  }

  /**
   * 加密
   * 
   * @param key DES密钥
   * @param info 要加密的数据
   * @param iv 初始向量
   * @return byte[] 加密后的字节数组,出错时返回null
   */
  public byte[] encryptToDES(SecretKey key, String info, IvParameterSpec iv)
  {
    byte[] cipherByte = (byte[]) null;

    try
    {
      Cipher cipher = Cipher.getInstance(Algorithm);

      cipher.init(Cipher.ENCRYPT_MODE, key, iv);

      cipherByte = cipher.doFinal(info.getBytes());
    } catch (Exception e)
    {
         e.printStackTrace();
    }

    return cipherByte;
  }

  /**
   * 加密
   * 
   * @param key DES密钥
   * @param info 要加密的数据
   * @return byte[] 加密后的字节数组,出错时为长度为0的数组
   */
  public byte[] encryptToDES(String key, String info)
  {
    try
    {
      DESKeySpec dks = new DESKeySpec(key.getBytes());

      SecretKey securekey = keyFactory.generateSecret(dks);

      IvParameterSpec iv = new IvParameterSpec(ivBytes);

      return encryptToDES(securekey, info, iv);
    } catch (Exception e)
    {

      return new byte[0];
    }
  }

  /**
   * 解密
   * 
   * @param key DES密钥
   * @param info 要解密的数据
   * @param iv 初始向量
   * @return byte[] 解密后的数据,出错时返回null
   */
  public byte[] decryptByDES(SecretKey key, byte[] info, IvParameterSpec iv)
  {
    byte[] cipherByte = (byte[]) null;

    try
    {
      Cipher cipher = Cipher.getInstance(Algorithm);

      if (cipher != null && info != null)
      {
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        cipherByte = cipher.doFinal(info);
      }
    } catch (Exception e)
    {
      e.printStackTrace();
    }

    return cipherByte;
  }

  /**
   * 解密
   * 
   * @param key DES密钥
   * @param info 要解密的数据
   * @return byte[] 解密后的数据,出错时返回了长度为0的数组
   */
  public byte[] decryptByDES(String key, byte[] info)
  {
    try
    {
      DESKeySpec dks = new DESKeySpec(key.getBytes());

      SecretKey securekey = keyFactory.generateSecret(dks);

      IvParameterSpec iv = new IvParameterSpec(ivBytes);

      return decryptByDES(securekey, info, iv);
    } catch (Exception e)
    {
      return new byte[0];
    }
  }
}
