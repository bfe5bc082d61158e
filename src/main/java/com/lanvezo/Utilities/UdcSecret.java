package com.lanvezo.Utilities;

/*
 *	计算登录密码如下：
 *	分两步，第一步生成SH1和SH2，然后根据SH1和SH2再计算res。
 *	
 *	SH1=MD5（username+realm+passwd)
 *	SH2=MD5（"method"+uri）
 *	res=MD5(SH1+nounce+SH2)
*/
public class UdcSecret {
	
	/**
	 * 生成res。	
	 * @param SH1 SH1
	 * @param SH2 SH2
	 * @param nounce 协商
	 * @return md5
	 */
	public static String getRes(String SH1, String SH2, String nounce) {
		StringBuffer str = new StringBuffer();
		str.append(SH1).append(nounce).append(SH2);
		return MD5.getMD5(str.toString().getBytes());
	}
	
	/**
	 * 生成SH1。
	 * @param userName 用户名
	 * @param password 密码
	 * @param realm 域
	 * @return md5
	 */
	public static String getSH1(String userName, String password,String realm) {
		StringBuffer str = new StringBuffer();
		str.append(userName).append(realm).append(password);
		return MD5.getMD5(str.toString().getBytes());
	}
	
	/**
	 * 生成SH2。
	 * @param uri
	 * @return md5
	 */
	public static String getSH2(String uri) {
		StringBuffer str = new StringBuffer();
		str.append("method").append(uri);
		return MD5.getMD5(str.toString().getBytes());
	}
	public static void main(String[] args) {
		String username = "tester@mail.example";
		String password = "<PASSWORD>";
		String realm = "www.realm.example";
		//这里是从HTTP RESPONSE中的WWW-Authenticate头域中取得的nounce值
		String nounce = args[0];
		String uri = "www.realm.example/udc/login";

		String sh1AB = getSH1(username, password, realm);
		String sh2AB = getSH2(uri);
		
		String resAB = getRes(sh1AB, sh2AB, nounce);

		System.out.println(sh1AB);
		System.out.println(sh2AB);
		System.out.println(resAB);
	}

}
