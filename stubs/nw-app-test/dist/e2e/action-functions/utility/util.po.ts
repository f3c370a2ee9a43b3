// Runs a script in the page the agent has open (`this` is the page).
export class Util {
  static async executeAsyncScript(script: string, log?: boolean) {
    return nwAgent.executeScript(script, log);
  }
}
