// Signs in with the refresh token the server wrote into the spec (process.env.NWTOKEN).
export class LoginToken {
  async doLogin() {
    nwAgent.signInWithToken(process.env.NWTOKEN);
  }
}
