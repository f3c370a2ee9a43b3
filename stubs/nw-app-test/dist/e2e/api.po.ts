import { TestData } from './testmodels';

// Performs the steps of one test action in order; the first step the agent cannot perform fails it.
export class ApiPO {
  static async callTest(testData: Array<TestData>) {
    testData.forEach((step, index) => nwAgent.performStep(step, index + 1));
  }
}
