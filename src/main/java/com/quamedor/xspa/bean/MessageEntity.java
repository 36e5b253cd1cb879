package com.quamedor.xspa.bean;

/**
 * The answer to a login: the session token and the user it belongs to. UserEntity also carries
 * the fields that NetworkManager.getRequestBody reads for each request body.
 */
public class MessageEntity {
	private String token;
	private UserEntity user;

	public String getToken() {
		return token;
	}

	public UserEntity getUser() {
		return user;
	}

	/**
	 * A non-static inner class, created through its outer entity as messageEntity.new UserEntity().
	 */
	public class UserEntity {
		/**
		 * id and type have no setters; they are filled from the server's answer. Since nothing
		 * shown sets type, the valid-code body carries its default 0.
		 */
		private String id;
		private String name;
		private String email;
		private String validCode;
		private String password;
		/**
		 * Only the change-password body sends newPassword.
		 */
		private String newPassword;
		private String clientId;
		private int type;
		public String getId() {
			return id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getEmail() {
			return email;
		}
		public void setEmail(String email) {
			this.email = email;
		}
		public String getValidCode() {
			return validCode;
		}
		public void setValidCode(String validCode) {
			this.validCode = validCode;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		public String getNewPassword() {
			return newPassword;
		}
		public void setNewPassword(String newPassword) {
			this.newPassword = newPassword;
		}
		public String getClientId() {
			return clientId;
		}
		public void setClientId(String clientId) {
			this.clientId = clientId;
		}
		public int getType() {
			return type;
		}
	}
}
