// Signs the test user in; the agent records who works in which zone.
export class LoginPage {
  private debug = true;
  private url = '';

  setDebugOn(debug: boolean) {
    this.debug = debug;
  }

  setUrl(url: string) {
    this.url = url;
  }

  async switchUser(user: string, zone: string) {
    nwAgent.signIn(user, zone, this.url, this.debug);
  }
}
