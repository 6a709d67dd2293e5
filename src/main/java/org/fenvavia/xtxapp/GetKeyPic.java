/*
 * Wraps one ActiveX object, fixed by its class id, that produces key fingerprint images and hashes
 * and converts image format and size. A static initializer loads the native library and creates
 * one shared host when the class loads. Each instance method wraps its arguments in ActivexVariant
 * values and invokes the same-named member on that host. It returns the result string, or null
 * when invoke gives a non-zero code. After terminateInstance, initializeInstance must run again
 * before the constructor or the methods can work.
 */
package org.fenvavia.xtxapp;

/**
 * 生成并获取Key中存入的公钥指纹的图片
 */
public class GetKeyPic {
	
	/**
	 * These codes are the sImgType values for ConvertPicFormat. They are long instance fields
	 * while that method takes a short, so callers narrow them: (short) IMAGE_FORMAT_PNG gives 3.
	 */
	public final long  IMAGE_FORMAT_JPEG = 1 ;   // JPG
	public final long  IMAGE_FORMAT_GIF = 2 ;    // GIF
	public final long  IMAGE_FORMAT_PNG = 3 ;    // PNG
	public final long  IMAGE_FORMAT_TIFF = 4 ;   // TIFF
	public final long  IMAGE_FORMAT_BMP = 5 ;    // BMP

    final static int BASE_ERR = -10000;
    /**
     * Shared by every instance. It stays null if the library or object could not be set up, and
     * becomes null again after terminateInstance.
     */
    static ActivexHost axhost_ = null;

    final static String getpic_clsid_ = "{3BC3C868-95B5-47ED-8686-E0E3E94EF366}";
    
    static String[] clsidArray = {
        getpic_clsid_
    };

    /**
     * 类加载时加载本地库并初始化ActivexHost实例
     */
    static {
        // Runs once when the class loads; a failure is silent here and only shows when the
        // constructor throws.
        initializeInstance();
    }

    static public void initializeInstance() {
        // Repeat calls keep an existing host; while it is null, each call retries the load and
        // creation.
        if (axhost_ != null) {
            return;
        }
        int rc = ActivexHost.loadLibrary();
        if (rc == 0) {
            axhost_ = ActivexHost.getInstance(getpic_clsid_);
        }
    }
    /**
     * 在不再需要此ActivexHost实例时，终止其实例并释放本地库
     */
    static public void terminateInstance(){
        if (axhost_ != null) {
            axhost_.release();
            axhost_=null;	
        }
        // Runs even when no host exists; freeLibrary returns 0 if initialization never completed,
        // and the result is ignored.
        ActivexHost.freeLibrary();
    }
    
    public GetKeyPic() throws Exception{
    	 // Instances carry no state of their own; the constructor only refuses to build one while
    	 // no shared host exists.
    	 if (axhost_ == null)
    		 throw new Exception("Can not get GetKeyPic instance");

    }
    
 /**
 * 生成并获取Key中存入的公钥指纹的图片
 * @param strContainerName 容器名称
 * @return 成功返回图片的Base64编码，失败返回null
 */
public String GetPic(String strContainerName) {
    ActivexVariant v = new ActivexVariant(strContainerName );
    ActivexVariant r = new ActivexVariant();
    int ret = axhost_.invoke("GetPic",v,r);
    // A zero code with a result left as VariantEmpty also returns null, because getString maps
    // Empty to null.
    if (ret != 0 ) return null;
    else return r.getString();
}
    
 /**
 * 获取strInData数据的Hash值
 * @param strInData 需要获取Hash值的数据
 * @return 成功返回Hash值，失败返回null
 */
public String Hash(String strInData) {
    ActivexVariant v = new ActivexVariant(strInData );
    ActivexVariant r = new ActivexVariant();
    int ret = axhost_.invoke("Hash",v,r);
    if (ret != 0 ) return null;
    else return r.getString();
}
    
 /**在内存中对图片做格式转换，返回转换后的图片
 * @param strInData 待转换的图片数据
 * @param sImgType 目标图片类型，如下定义：
 *     IMAGE_FORMAT_JPEG为:1
 *     IMAGE_FORMAT_GIF为:2	     IMAGE_FORMAT_PNG为：3
 *     IMAGE_FORMAT_TIFF为:4	   IMAGE_FORMAT_BMP为：5
 * @return 成功返回转换后的图片，失败返回null
 */
public String ConvertPicFormat(String strInData,/*IN*/
                             short sImgType/*IN*/) {
    ActivexVariant v1 = new ActivexVariant(strInData );
    // The image type travels as a VariantShort.
    ActivexVariant v2 = new ActivexVariant(sImgType);
    ActivexVariant r = new ActivexVariant();
    int ret = axhost_.invoke("ConvertPicFormat",v1,v2,r);
    if (ret != 0 ) return null;
    else return r.getString();
}
    
    
 /**在内存中将gif图片转换为jpg图片
 * @param strInData 待转换的gif图片数据
 * @return 成功返回转换后的jpg图片，失败返回null
 */
public String ConvertGif2Jpg(String strInData) {
    ActivexVariant v = new ActivexVariant(strInData );
    ActivexVariant r = new ActivexVariant();
    int ret = axhost_.invoke("ConvertGif2Jpg",v,r);
    if (ret != 0 ) return null;
    else return r.getString();
}
    
/**
 * 生成并获取Key中存入的公钥指纹的图片
 * @param  strContainerName     //[in]容器名称
 * @return 成功返回图片的Base64编码，失败返回null
 */
public String GetPic1(String strContainerName) {
    ActivexVariant v = new ActivexVariant(strContainerName );
    ActivexVariant r = new ActivexVariant();
    int ret = axhost_.invoke("GetPic1",v,r);
    if (ret != 0 ) return null;
    else return r.getString();
}
    
 /**对于表示图片的编码数据，根据给定的尺寸做缩放变换，返回转换后的图片
 * @param strInData 待转换的图片数据
 * @param nWidth 目标尺寸的宽度
 * @param nHeight 目标尺寸的高度
 * @return 成功返回转换后的图片，失败返回null
 */
public String ConvertPicSize(String strInData,/*IN*/
                           short nWidth,/*IN*/
                           short nHeight/*IN*/) {
    ActivexVariant v1 = new ActivexVariant(strInData );
    // Both sizes travel as VariantShort, so they are limited to the short range, at most 32767.
    ActivexVariant v2 = new ActivexVariant(nWidth);
    ActivexVariant v3 = new ActivexVariant(nHeight);
    ActivexVariant r = new ActivexVariant();
    int ret = axhost_.invoke("ConvertPicSize",v1,v2,v3,r);
    if (ret != 0 ) return null;
    else return r.getString();
}         

}
